/*
 * Robolectric tests of the scope screen as MainActivity hosts it. Each test starts at home and
 * taps an airport, then looks at the ScopeFragment tagged "scope": the ScopeGame it carries (read
 * through reflective field access), its controller, and the Compose panels laid out around it. The
 * tests cover the back paths, the portrait and landscape layouts, a phone turn versus activity
 * recreation, and the panels after a World is published to the controller. Controls that act on
 * the game are checked by counting the fragment's queued runnables, because no GL runs here.
 */
package app.phosphor.atc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.phosphor.atc.scope.ScopeFragment
import app.phosphor.core.sim.Shipped
import app.phosphor.core.sim.Status
import app.phosphor.gdx.Phosphor
import app.phosphor.gdx.ScopeController
import app.phosphor.gdx.ScopeGame
import app.phosphor.gdx.ScopeRun.field
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ScopeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var s: ActivityScenario<MainActivity>

    /**
     * Looks up the tagged fragment on the main thread through the scenario; this returns null once
     * the scope screen has removed it.
     */
    private fun scope(): ScopeFragment? {
        var f: ScopeFragment? = null
        s.onActivity { f = it.supportFragmentManager.findFragmentByTag("scope") as ScopeFragment? }
        return f
    }

    /** Home, then a tap on [icao], as a user goes; the fragment that the scope screen added, as [tagged] finds it. */
    private fun open(icao: String, tagged: () -> ScopeFragment? = ::scope): ScopeFragment {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(icao))
        compose.onNodeWithText(icao).performClick()
        // The BACK pill only appears on the scope screen, so this waits until the tap has switched
        // screens before the fragment is read.
        compose.onNodeWithText("‹ BACK").assertExists()
        return tagged()!!
    }

    @Test fun tapAnAirportOpensItsScopeWithTheScreensControllerAndPalette() {
        s = ActivityScenario.launch(MainActivity::class.java)
        // Turns amber on at home, so the game must receive Phosphor.AMBER.
        compose.onNode(isToggleable()).performClick()
        val f = open("EGLL")
        val game = f.applicationListener as ScopeGame
        assertEquals("EGLL", (game.field("airport") as app.phosphor.core.Airport).icao)
        assertSame(Phosphor.AMBER, game.field("theme"))
        // The game and the fragment must share one controller, or the panels would show a
        // different state from the one the scope draws.
        assertSame(f.controller, game.field("controller"))
        assertTrue(f.view != null && game.field("tables") != null)
    }

    @Test fun backAndSystemBackReturnHomeAndASecondAirportGetsAFreshFragment() {
        s = ActivityScenario.launch(MainActivity::class.java)
        val first = open("KJFK")
        compose.onNodeWithText("‹ BACK").performClick()
        compose.onNodeWithText("PHOSPHOR").assertExists()
        // Leaving the scope removes its fragment instead of keeping it, so the next airport cannot
        // reuse the KJFK game.
        assertNull(scope())
        val second = open("KSFO")
        assertNotSame(first, second)
        // The airport reaches the new fragment through its arguments bundle under "icao".
        assertEquals("KSFO", second.requireArguments().getString("icao"))
        // The system back gesture must lead home the same way the BACK pill does.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("PHOSPHOR").assertExists()
        assertNull(scope())
    }

    @Test fun portraitStacksThePanelsUnderTheScope() {
        s = ActivityScenario.launch(MainActivity::class.java)
        open("KJFK")
        val hint = compose.onNodeWithText("Tap a target", substring = true).getUnclippedBoundsInRoot()
        // In portrait the hint sits at the left edge, more than 400 dp down, below the scope.
        assertTrue(hint.left < 20.dp && hint.top > 400.dp)
    }

    @Test @Config(qualifiers = "w900dp-h411dp")
    fun landscapePutsThePanelsInARailRightOfTheScope() {
        s = ActivityScenario.launch(MainActivity::class.java)
        open("KJFK")
        val hint = compose.onNodeWithText("Tap a target", substring = true).getUnclippedBoundsInRoot()
        // At 900 dp wide the hint moves into a right-hand rail at least 540 dp from the left and
        // near the top.
        assertTrue(hint.left >= 540.dp && hint.top < 60.dp)
    }

    @Test fun turningThePhoneKeepsTheScopeAndARecreatedActivityGetsAFreshOne() {
        // An ActivityController is used here instead of ActivityScenario so that a configuration
        // change can be delivered without recreating the activity.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun tagged() = c.get().supportFragmentManager.findFragmentByTag("scope") as ScopeFragment?
        val f = open("KJFK", ::tagged)
        // past 700dp wide with no restart, as the manifest has a turn of the phone go
        RuntimeEnvironment.setQualifiers("w900dp-h411dp")
        // Delivering the change to the live activity keeps the same fragment, and its view stays
        // attached.
        c.configurationChange(c.get().resources.configuration)
        compose.waitForIdle()
        assertSame(f, tagged()); assertTrue(f.view!!.isAttachedToWindow)
        // A real recreation makes MainActivity.onCreate drop the restored fragment; the scope
        // screen then adds a new one that has a controller.
        c.recreate()
        compose.onNodeWithText("‹ BACK").assertExists()
        val g = tagged()!!
        assertNotSame(f, g); assertTrue(g.controller != null && g.view!!.isAttachedToWindow)
    }

    @Test fun overlayPausesZoomsAndRecenters() {
        s = ActivityScenario.launch(MainActivity::class.java)
        val f = open("KJFK")
        val c = f.controller!!
        // Without GL, create() never runs, so the game is linked to the controller by hand.
        c.game = f.applicationListener as ScopeGame // as ScopeGame.create() does on a device
        // The pause pill toggles to a RUN pill and sets the controller's paused flag.
        compose.onNodeWithText("❚❚").performClick()
        compose.onNodeWithText("▶ RUN").assertExists()
        assertTrue(c.paused)
        for (pill in listOf("−", "+", "⌂")) {
            // Each of zoom out, zoom in and recentre must queue exactly one runnable on the
            // fragment, to run on the game's thread.
            val posted = f.runnables.size
            compose.onNodeWithText(pill).performClick()
            assertEquals(posted + 1, f.runnables.size)
        }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun panelsShowThePublishedTraffic() {
        s = ActivityScenario.launch(MainActivity::class.java)
        val f = open("KJFK")
        val c = f.controller!!
        c.game = f.applicationListener as ScopeGame
        compose.onNodeWithText("Tap a target", substring = true).assertExists()
        // This World is a separate instance from the game's; publishing it is enough to drive the
        // panels.
        val w = Shipped.world("KJFK")
        // Steps until a second aircraft has spawned, then 10 more seconds (100 steps of 0.1 s), so
        // the other pilot's readback is no longer recent.
        while (w.aircraft.size < 2) w.step(0.1)
        repeat(100) { w.step(0.1) }
        val a = w.aircraft.first()
        // A heading and a speed make aircraft a vectored, and its readback is the newest line in
        // the log.
        w.heading(a, 200); w.speed(a, 250)
        c.setSelected(a); c.publish(w)
        // the pilot who just read back flashes, the one who spoke ten seconds ago does not
        val (mine, theirs) = c.strips.partition { it.id == a.id }
        assertTrue(mine.single().flashUntil > System.nanoTime() && theirs.all { it.flashUntil < System.nanoTime() })
        assertTrue(mine.single().vectored && theirs.none { it.vectored })
        // Moves the test clock 700 ms forward before the panels are read.
        compose.mainClock.advanceTimeBy(700)
        compose.onAllNodesWithText(a.callsign).assertCountEquals(2) // the panel's callsign line and its strip
        compose.onNodeWithText("${a.type}  ARR  HDG", substring = true).assertExists()
        // A long press on the ILS chip opens a runway choice that lists every runway end in the
        // world.
        compose.onNodeWithText("ILS ${w.runwayInUse.id}").performTouchInput { longClick() }
        compose.onNodeWithText("RWY?").assertExists()
        for (end in w.runwayEnds) compose.onNodeWithText(end.first.id).assertExists()
        // DIRECT arms the controller to take the next tapped fix.
        compose.onNodeWithText("DIRECT").performClick()
        compose.onNodeWithText("TAP FIX").assertExists()
        assertTrue(c.directArmed)
        compose.onNodeWithText("HOLD").assertExists(); compose.onNodeWithText("H/O").assertExists()
        // only the chip at the speed target lights
        var shot: Bitmap? = null
        // NATIVE graphics mode makes the decor view draw real pixels into this bitmap.
        s.onActivity { a -> a.window.decorView.let { v -> shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } } }
        // A chip counts as lit when the green channel is above 128 at its horizontal centre, 3
        // pixels below its top edge.
        fun lit(chip: String) = compose.onNodeWithText(chip).fetchSemanticsNode().boundsInWindow.let { Color.green(shot!!.getPixel(it.center.x.toInt(), it.top.toInt() + 3)) > 128 }
        assertTrue(lit("250") && !lit("240"))
        // Only the last three comms lines are on screen; when there are more, the fourth from the
        // end must be gone.
        for (line in c.comms.takeLast(3)) compose.onNodeWithText(line.second).assertExists()
        if (c.comms.size > 3) compose.onNodeWithText(c.comms[c.comms.size - 4].second).assertDoesNotExist()
        // The data block line: for example, a target of 5000 ft at 250 kt reads "A50 250 V", where
        // V marks a vectored aircraft.
        compose.onNodeWithText("A${a.targetAlt.toInt() / 1000}0 ${a.targetIas.toInt()} V").assertExists()
        val other = w.aircraft.first { it !== a && it.status == Status.ACTIVE }
        val posted = f.runnables.size
        // Tapping another active callsign selects it by queuing one runnable, not by changing the
        // controller directly.
        compose.onNodeWithText(other.callsign).performClick()
        assertEquals(posted + 1, f.runnables.size)
    }
}
