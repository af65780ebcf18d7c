/*
 * Robolectric tests of the app shell on a 411×914 dp phone. One test calls App.onCreate to install
 * its uncaught-exception handler and checks the crash report that handler writes. The others
 * launch MainActivity and check the home screen: the launch airports, the saved amber switch, and
 * the crash card that appears only while a crash file exists.
 */
package app.phosphor.atc

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.phosphor.atc.ui.launchAirports
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test fun crashHandlerWritesTheReportAndHandsItOn() {
        var handedOn: Throwable? = null
        // Installed before App.onCreate, so this is the handler that App's own handler must pass
        // the exception on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        app.onCreate()
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertSame(boom, handedOn)
        val report = App.crashFile(app).readText()
        // The report's first line ends with " on " and the crashing thread's name, and its second
        // line names Android.
        assertTrue(report, report.lines()[0].endsWith(" on " + Thread.currentThread().name))
        assertTrue(report, "Android" in report.lines()[1] && "IllegalStateException: boom" in report)
    }

    @Test fun homeListsTheLaunchAirports() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("PHOSPHOR").assertExists()
        for (p in launchAirports) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(p.icao))
            for (t in listOf(p.icao, p.city, p.name)) compose.onNodeWithText(t).assertExists()
        }
    }

    @Test fun amberSwitchSurvivesRecreation() {
        val s = ActivityScenario.launch(MainActivity::class.java)
        // The switch starts off in a fresh activity; clicking it sets amber, which
        // rememberSaveable must carry across recreate().
        compose.onNode(isToggleable()).assertIsOff().performClick()
        s.recreate()
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test fun crashCardCopiesTheWholeReportAndDismisses() {
        // 19 characters of header plus 40 frames of 52 characters each make 2099 characters, so
        // the card's text (the first 1200 characters) is shorter than the report that the click
        // must copy whole.
        val report = "Tue Dec 01 on main\n" + "\tat app.phosphor.core.sim.World.step(World.kt:101)\n".repeat(40)
        App.crashFile(app).writeText(report)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(report.take(1200)).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(report, clip.getItemAt(0).text.toString())
        compose.onNodeWithText("dismiss").performClick()
        compose.onNodeWithText("dismiss").assertDoesNotExist()
        // Dismissing the card deletes the crash file, so the card does not come back at the next
        // start.
        assertFalse(App.crashFile(app).exists())
    }

    /**
     * With no crash file on disk there is nothing to show, so no dismiss button appears.
     */
    @Test fun noCrashFileNoCard() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("dismiss").assertDoesNotExist()
    }
}
