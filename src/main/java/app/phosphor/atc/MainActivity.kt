package app.phosphor.atc

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.badlogic.gdx.backends.android.AndroidFragmentApplication

/** The launcher: shows the home screen or the scope; hosts the libGDX scope fragment. */
class MainActivity : FragmentActivity(), AndroidFragmentApplication.Callbacks {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsMainActivityKt.lambda)
    }

    // The scope never calls Gdx.app.exit(); leaving it is the screen's BACK.
    override fun exit() {}
}
