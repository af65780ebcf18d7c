/*
 * Flies single aircraft in a shipped EGLL world and checks how each clearance moves them: turn
 * direction, climb and speed rates, route and direct progress, the hold pattern, and how wind
 * separates track from heading. Aircraft are placed with Shipped.put and then stepped in 0.1 s
 * increments.
 */
package app.phosphor.core.sim

import app.phosphor.core.Vec
import app.phosphor.core.turnTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class FlightTest {
    private val w = Shipped.world("EGLL") // magVar 0: magnetic is true
    /**
     * Runs seconds × 10 steps of 0.1 s each (240 s is 2400 steps) and calls each after every step.
     */
    private fun run(seconds: Double, each: () -> Unit = {}) = repeat((seconds * 10).toInt()) { w.step(0.1); each() }

    @Test fun headingsTurnTheShortWayOrTheForcedWay() {
        // Both start on heading 0 and are cleared to 90. The short way is a right turn of 90°;
        // forcing LEFT must instead sweep -270°.
        val short = Shipped.put(w, Flight.ARRIVAL, Vec(-10.0, 0.0), 0.0, 5000.0)
        val left = Shipped.put(w, Flight.ARRIVAL, Vec(10.0, 0.0), 0.0, 5000.0)
        w.heading(short, 90); w.heading(left, 90, Turn.LEFT)
        var turned = 0.0
        var last = left.hdg
        // Adds up the signed change each step, so a left turn adds up as a negative number.
        run(240.0) { turned += last.turnTo(left.hdg); last = left.hdg }
        assertEquals(90.0, short.hdg, 0.5); assertEquals(90.0, left.hdg, 0.5)
        assertEquals(-270.0, turned, 2.0)
        // Once the forced turn is complete, the turn reverts to SHORTEST.
        assertEquals(Turn.SHORTEST, left.turn)
    }

    @Test fun altitudeAndSpeedReachTheirTargetsAtThePerfRates() {
        val a = Shipped.put(w, Flight.ARRIVAL, Vec(0.0, -20.0), 0.0, 4000.0, ias = 250.0)
        w.altitude(a, 8000); w.speed(a, 280)
        run(10.0)
        assertEquals(a.perf.climbRate, a.vs, 1.0)
        // After 10 s, at 1.5 kt/s of acceleration, 250 kt becomes 265 kt.
        assertEquals(250.0 + 1.5 * 10, a.ias, 0.5)
        run(200.0)
        // A zero tolerance: altitude and speed stop exactly on their targets, with no overshoot.
        assertEquals(8000.0, a.alt, 0.0); assertEquals(280.0, a.ias, 0.0)
        w.altitude(a, 3000); w.speed(a, 200)
        run(10.0)
        assertEquals(-a.perf.descentRate, a.vs, 1.0)
        // Deceleration is 2 kt/s, so 280 kt falls to 260 kt in 10 s.
        assertEquals(280.0 - 2.0 * 10, a.ias, 0.5)
    }

    @Test fun routesAdvanceFixByFixAndDirectEndsOnAHeading() {
        // The three fixes nearest the airport origin form the route.
        val fixes = w.fixes.values.sortedBy { it.pos.length }.take(3)
        val a = Shipped.put(w, Flight.ARRIVAL, fixes[0].pos + Vec(0.0, -8.0), 0.0, 6000.0)
        a.route = fixes; a.lateral = Lateral.ROUTE
        val order = mutableListOf(0)
        // Records each change of routeIndex; the route must be flown fix by fix and then end on a
        // heading.
        run(900.0) { if (a.routeIndex != order.last()) order += a.routeIndex }
        assertEquals(listOf(0, 1, 2), order)
        assertEquals(Lateral.HEADING, a.lateral)

        val b = Shipped.put(w, Flight.ARRIVAL, fixes[0].pos + Vec(6.0, 6.0), 90.0, 6000.0)
        w.direct(b, fixes[0])
        var reached = Double.NaN
        // Measures how far from the fix the aircraft was when the direct dropped to HEADING; that
        // must be under 3 nm.
        run(300.0) { if (reached.isNaN() && b.lateral == Lateral.HEADING) reached = b.pos.distanceTo(fixes[0].pos) }
        assertTrue("dropped to HEADING $reached nm from the fix", reached < 3.0)
    }

    @Test fun holdsFlyToTheFixThenOutForAMinuteAndBack() {
        val fix = w.fixes.values.first()
        val a = Shipped.put(w, Flight.ARRIVAL, fix.pos + Vec(0.0, -10.0), 0.0, 7000.0, ias = 220.0)
        w.hold(a, fix)
        val flips = ArrayList<Pair<Double, Vec>>()
        var last = a.holdOutbound
        // Logs the time and position at each flip between inbound and outbound.
        run(600.0) { if (a.holdOutbound != last) { last = a.holdOutbound; flips += w.time to a.pos } }
        assertTrue(flips.size >= 3)
        assertTrue(flips[0].second.distanceTo(fix.pos) < 0.5 && flips[2].second.distanceTo(fix.pos) < 0.5)
        // The first and third flips are over the fix, and the outbound leg between them lasts 60
        // s.
        assertEquals(60.0, flips[1].first - flips[0].first, 0.2)
        assertEquals(Lateral.HOLD, a.lateral)
    }

    @Test fun windMakesTheTrackDifferFromTheHeadingAndACrabHoldsTheCourse() {
        val a = Shipped.put(w, Flight.ARRIVAL, Vec(0.0, 0.0), 0.0, 5000.0)
        w.step(0.1)
        // The ground vector is the heading times the true airspeed plus the wind; track and ground
        // speed come from it.
        val air = Vec.heading(a.hdg) * a.tas + w.wind.vector
        assertEquals(Vec(0.0, 0.0).bearingTo(air), a.track, 1e-6)
        assertEquals(air.length, a.gs, 1e-6)
        assertTrue(abs(a.hdg.turnTo(a.track)) > 0.1)
        // direct to a fix with the wind from the left: the nose turns into it and the track holds the course
        val course = w.wind.fromDeg + 90
        val fix = w.fixes.values.first()
        // Starts 15 nm back along that course, pointed at the fix.
        val b = Shipped.put(w, Flight.ARRIVAL, fix.pos - Vec.heading(course) * 15.0, course, 5000.0)
        w.direct(b, fix)
        run(10.0)
        // The track lies to the right of the heading, so the nose has turned left into the wind.
        assertTrue(b.hdg.turnTo(b.track) > 0.5)
        assertEquals(0.0, b.track.turnTo(b.pos.bearingTo(fix.pos)), 0.3)
    }
}
