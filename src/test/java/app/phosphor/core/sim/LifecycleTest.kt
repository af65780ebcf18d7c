/*
 * Checks what ends an aircraft's time in the EGLL world. Departures change to center once they
 * leave the sector or climb above 11,500 ft, then disappear about 20 s later. Arrivals that leave
 * the sector are removed after they are a minute old. The test also covers the phrasing of a
 * manual handoff, and loss and conflict detection with the closest separation.
 */
package app.phosphor.core.sim

import app.phosphor.core.Vec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LifecycleTest {
    private val w = Shipped.world("EGLL")
    private fun run(seconds: Double) = repeat((seconds * 10).toInt()) { w.step(0.1) }

    @Test fun departuresGoToCenterPastTheSectorOrAboveElevenFiveThenFade() {
        // far is beyond the sector edge, high is above 11,500 ft, and low is neither, so only low
        // stays ACTIVE.
        val far = Shipped.put(w, Flight.DEPARTURE, Vec(0.0, 30.5), 0.0, 6000.0)
        val high = Shipped.put(w, Flight.DEPARTURE, Vec(5.0, 0.0), 90.0, 11600.0)
        val low = Shipped.put(w, Flight.DEPARTURE, Vec(-5.0, 0.0), 270.0, 6000.0)
        w.step(0.1)
        assertEquals(listOf(Status.DEPARTED, Status.DEPARTED, Status.ACTIVE), listOf(far, high, low).map { it.status })
        assertEquals(2, w.stats.departed)
        assertTrue(w.log.any { it.toPilot && it.text == "${far.spoken}, contact center, good day" })
        run(19.8)
        assertTrue(far in w.aircraft)
        // Still present after 19.9 s in total and gone after 20.2 s, so a departed aircraft
        // lingers about 20 s.
        run(0.3)
        assertFalse(far in w.aircraft || high in w.aircraft)
    }

    @Test fun arrivalsLeavingTheSectorAreRemovedOnceAMinuteOld() {
        // young has not yet reached a minute in age, so it survives its first step outside the
        // sector; old, set to 61 s, is removed at once.
        val young = Shipped.put(w, Flight.ARRIVAL, Vec(0.0, 53.0), 0.0, 9000.0)
        val old = Shipped.put(w, Flight.ARRIVAL, Vec(0.0, -53.0), 180.0, 9000.0).also { it.ageSec = 61.0 }
        w.step(0.1)
        assertTrue(young in w.aircraft && old !in w.aircraft)
        run(60.0)
        assertFalse(young in w.aircraft)
        // Leaving the sector counts as neither a landing nor a departure.
        assertEquals(0, w.stats.landed + w.stats.departed)
    }

    @Test fun handoffSaysTowerOrCenter() {
        val arr = Shipped.put(w, Flight.ARRIVAL, Vec(0.0, 8.0), 180.0, 3000.0)
        val dep = Shipped.put(w, Flight.DEPARTURE, Vec(0.0, -8.0), 180.0, 6000.0)
        w.handoff(arr)
        // An arrival goes to tower, and the pilot's reply follows as the last line.
        assertEquals(listOf("${arr.spoken}, contact tower, good day", "good day, ${arr.spoken}"), w.log.takeLast(2).map { it.text })
        w.handoff(dep)
        // The instruction to a departure is the second-to-last line, because the readback follows
        // it.
        assertEquals("${dep.spoken}, contact center, good day", w.log[w.log.size - 2].text)
        assertEquals(Status.HANDED_OFF, dep.status)
    }

    @Test fun lossesAndPredictedConflictsAboveFourHundredFeet() {
        // a and b are 2 nm apart with 500 ft between them, which is a loss. c and d face each
        // other 11 nm apart, which is a predicted conflict. The pair at 300 ft sits below the 400
        // ft floor, and the 4000/5500 ft pair is 1500 ft apart, so neither counts.
        val a = Shipped.put(w, Flight.ARRIVAL, Vec(0.0, 0.0), 0.0, 5000.0)
        val b = Shipped.put(w, Flight.ARRIVAL, Vec(2.0, 0.0), 0.0, 5500.0)
        val c = Shipped.put(w, Flight.ARRIVAL, Vec(20.0, -5.5), 0.0, 7000.0, ias = 200.0)
        val d = Shipped.put(w, Flight.ARRIVAL, Vec(20.0, 5.5), 180.0, 7000.0, ias = 200.0)
        Shipped.put(w, Flight.ARRIVAL, Vec(-20.0, 0.0), 0.0, 300.0)
        Shipped.put(w, Flight.ARRIVAL, Vec(-20.0, 1.0), 0.0, 300.0)
        Shipped.put(w, Flight.ARRIVAL, Vec(-10.0, 20.0), 0.0, 4000.0)
        Shipped.put(w, Flight.ARRIVAL, Vec(-10.0, 22.0), 0.0, 5500.0)
        w.step(0.1)
        assertEquals(listOf(Triple(a, b, false), Triple(c, d, true)), w.conflicts.map { Triple(it.a, it.b, it.predicted) })
        assertEquals(1, w.stats.losses)
        assertEquals(2.0, w.stats.closestNm, 0.01)
    }
}
