/*
 * Flies ILS approaches onto EGLL's runway in use and checks the clearance and its outcomes:
 * refusals close in or facing away, a clean intercept without overshoot, handoff to tower, slowing
 * on final, landing, and go-arounds when too high or too fast. Positions are given as miles out on
 * the extended centreline plus a sideways offset.
 */
package app.phosphor.core.sim

import app.phosphor.core.Vec
import app.phosphor.core.turnTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class IlsTest {
    private val w = Shipped.world("EGLL")
    private val end = w.runwayInUse
    private val inbound = Vec.heading(end.headingTrue)
    /**
     * The inbound direction rotated 90° clockwise: for an inbound of (0, 1), right is (1, 0).
     */
    private val right = Vec(inbound.y, -inbound.x)
    /**
     * A point nm out along final, moved offset nm to the right of the centreline.
     */
    private fun out(nm: Double, offset: Double = 0.0) = Shipped.final(w, nm).second + right * offset
    /**
     * The signed cross-track distance from the threshold, positive to the right; for an inbound of
     * (0, 1), a position of (1, 0) gives +1.
     */
    private fun cross(a: Aircraft) = (a.pos - Shipped.final(w, 0.0).first).let { it.x * inbound.y - it.y * inbound.x }

    @Test fun unableCloseInOrFacingAway() {
        // 1.5 nm is too close to set up, so the pilot refuses the clearance and says so in the
        // log.
        val near = Shipped.put(w, Flight.ARRIVAL, out(1.5), end.headingTrue, 2000.0)
        assertFalse(w.clearIls(near, end))
        assertEquals("${near.spoken}, unable, we're not set up for the ILS from here", w.log.last().text)
        // A heading opposite the inbound course refuses the clearance as well and leaves the
        // aircraft on HEADING with no ILS.
        val away = Shipped.put(w, Flight.ARRIVAL, out(10.0), end.headingTrue + 180, 3000.0)
        assertFalse(w.clearIls(away, end))
        assertTrue(away.lateral == Lateral.HEADING && away.ils == null)
    }

    @Test fun interceptCaptureSlowHandToTowerAndLand() {
        // square starts 3 nm right and heads straight across the localizer; a starts 2.5 nm right
        // on a 30° intercept.
        val square = Shipped.put(w, Flight.ARRIVAL, out(12.0, 3.0), end.headingTrue - 90, 3000.0, ias = 200.0)
        val a = Shipped.put(w, Flight.ARRIVAL, out(16.0, 2.5), end.headingTrue - 30, 3000.0, ias = 200.0)
        assertTrue(w.clearIls(square, end) && w.clearIls(a, end))
        var establishedAt = Double.NaN
        var towerAt = Double.NaN
        var maxIasInside3 = 0.0
        var squareEstablished = false
        // 4000 steps are 400 s of flight.
        repeat(4000) {
            w.step(0.1)
            squareEstablished = squareEstablished || square.established
            if (establishedAt.isNaN() && a.established) establishedAt = cross(a)
            // The first step with handoffAt set marks the handoff to tower; that must come 5.5 to
            // 6 nm from the threshold.
            if (towerAt.isNaN() && a.handoffAt >= 0) towerAt = a.finalDistance()!!
            // The fastest speed flown while still active within 2 nm of the threshold must stay
            // below vref + 10 kt.
            if (a.status == Status.ACTIVE && a.finalDistance()!! < 2.0) maxIasInside3 = maxOf(maxIasInside3, a.ias)
        }
        assertTrue("established $establishedAt nm off", abs(establishedAt) < 0.35)
        assertFalse(squareEstablished) // crossed the localizer at 90°
        // square flies through to more than 3 nm left of the centreline and keeps its heading, so
        // a 90° crossing is never captured.
        assertTrue(cross(square) < -3.0 && abs(square.hdg.turnTo(end.headingTrue - 90)) < 1e-6)
        assertTrue("tower at $towerAt nm", towerAt in 5.5..6.0)
        assertTrue(w.log.any { it.toPilot && it.text == "${a.spoken}, contact tower, good day" })
        assertTrue("$maxIasInside3 kt", maxIasInside3 < a.perf.vref + 10)
        // Landing removes the aircraft and counts exactly one landing and no go-arounds.
        assertTrue(a !in w.aircraft && w.stats.landed == 1 && w.stats.goArounds == 0)
    }

    @Test fun tooHighOrTooFastInsideAMileGoesAround() {
        // Both are 2.5 nm out: high at 3500 ft, and fast at 280 kt.
        val high = Shipped.put(w, Flight.ARRIVAL, out(2.5), end.headingTrue, 3500.0, ias = 140.0)
        val fast = Shipped.put(w, Flight.ARRIVAL, out(2.5), end.headingTrue, 950.0, ias = 280.0)
        for (a in listOf(high, fast)) assertTrue(w.clearIls(a, end))
        repeat(600) { w.step(0.1) }
        assertEquals(2, w.stats.goArounds)
        for (a in listOf(high, fast)) {
            assertTrue(a.goAround && a.lateral == Lateral.HEADING && a.ils == null)
            // A missed approach climbs to 3000 ft on the runway heading, with the ILS cleared.
            assertEquals(3000.0, a.targetAlt, 0.0); assertEquals(end.headingTrue, a.targetHdg, 0.0)
            assertTrue(w.log.any { it.from == a.callsign && it.text == "${a.spoken}, going around" })
        }
    }
}
