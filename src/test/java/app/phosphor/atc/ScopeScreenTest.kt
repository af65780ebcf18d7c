package app.phosphor.atc

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.phosphor.atc.scope.ScopeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ScopeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun scope(s: ActivityScenario<MainActivity>): ScopeFragment? {
        var f: ScopeFragment? = null
        s.onActivity { f = it.supportFragmentManager.findFragmentByTag("scope") as ScopeFragment? }
        return f
    }

    @Test fun tapAnAirportOpensItsScopeAndBackReturnsHome() {
        val s = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("KJFK").performClick()
        compose.onNodeWithText("‹ BACK").assertExists()
        compose.waitForIdle()
        val f = scope(s)!!
        assertEquals("KJFK", f.requireArguments().getString("icao"))
        compose.onNodeWithText("‹ BACK").performClick()
        compose.onNodeWithText("PHOSPHOR").assertExists()
        assertNull(scope(s))
    }
}
