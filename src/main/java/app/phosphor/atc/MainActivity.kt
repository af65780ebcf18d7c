package app.phosphor.atc

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.fragment.app.FragmentActivity
import app.phosphor.atc.ui.AppTheme
import app.phosphor.atc.ui.HomeScreen
import app.phosphor.atc.ui.ScopeScreen
import com.badlogic.gdx.backends.android.AndroidFragmentApplication

/** The launcher: shows the home screen or the scope; hosts the libGDX scope fragment. */
class MainActivity : FragmentActivity(), AndroidFragmentApplication.Callbacks {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A scope fragment restored with the activity holds no controller and an old container id;
        // it goes, and the scope screen adds a fresh one.
        supportFragmentManager.findFragmentByTag("scope")?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        // Both values are saveable, so the chosen airport and colour survive activity recreation;
        // clearing playing through onBack returns to HomeScreen.
        setContent {
            // The selected ICAO; null shows the main screen, non-null shows the scope
            var playing by rememberSaveable { mutableStateOf<String?>(null) }
            var amber by rememberSaveable { mutableStateOf(false) }
            AppTheme(true) {
                playing?.let { icao ->
                    ScopeScreen(icao = icao, amber = amber, onBack = { playing = null })
                } ?: HomeScreen(
                    onPlay = { playing = it }, amber = amber, onAmber = { amber = it },
                )
            }
        }
    }

    // The scope never calls Gdx.app.exit(); leaving it is the screen's BACK.
    override fun exit() {}
}
