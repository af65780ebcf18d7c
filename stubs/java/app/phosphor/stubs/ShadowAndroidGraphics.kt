// Stand-in for the device's GL, for Robolectric only (test class path). Robolectric has no EGL, so
// libGDX's AndroidGraphics cannot check for GLES 2.0, and on destroy it would wait for a GL frame
// that never comes. This shadow answers that GLES 2.0 is there and returns from destroy at once, so
// the scope fragment's view can be made and removed. Nothing is drawn: ScopeGame.create() never runs.
package app.phosphor.stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
class ShadowAndroidGraphics {
    @Implementation
    protected fun checkGL20(): Boolean = true

    @Implementation
    fun destroy() {}
}
