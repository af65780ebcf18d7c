package app.phosphor.atc

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.badlogic.gdx.backends.android.AndroidFragmentApplication

/** The launcher: shows the home screen or the scope; hosts the libGDX scope fragment. */
class MainActivity : FragmentActivity(), AndroidFragmentApplication.Callbacks {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A scope fragment restored with the activity holds no controller and an old container id;
        // it goes, and the scope screen adds a fresh one.
        supportFragmentManager.findFragmentByTag("scope")?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        setContent(content = ComposableSingletonsMainActivityKt.lambda)
    }

    // The scope never calls Gdx.app.exit(); leaving it is the screen's BACK.
    override fun exit() {}
}
