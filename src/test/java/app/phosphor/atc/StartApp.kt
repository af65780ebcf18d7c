package app.phosphor.atc

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here: MainActivity under Robolectric, as a phone starts it (App first). Leaves the
 * screen's text in target/phosphor-start.txt and a picture of it in target/phosphor-start.png.
 * `-Dphosphor.open=<ICAO>` taps that airport first (the scope's canvas stays blank: no GL here).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        System.getProperty("phosphor.open")?.takeIf { it.isNotBlank() }?.let { icao ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(icao))
            compose.onNodeWithText(icao).performClick()
        } ?: compose.onNodeWithText("PHOSPHOR").assertExists()
        compose.waitForIdle()
        File("target/phosphor-start.txt").writeText(compose.onRoot().printToString(Int.MAX_VALUE))
        scenario.onActivity { a ->
            val v = a.window.decorView
            val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(shot))
            File("target/phosphor-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
