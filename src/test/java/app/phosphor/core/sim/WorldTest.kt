/*
 * Checks that the runway in use is the headwind end of the longest runways, that wind drifts while
 * the runway and a capped once-a-second replay hold, and that unknown aircraft types and an
 * unknown airport fall back to fixed defaults.
 */
package app.phosphor.core.sim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos

class WorldTest {
    @Test fun theRunwayInUseIsTheHeadwindEndOfTheLongestRunways() {
        for (seed in 1L..30L) {
            val w = Shipped.world("EHAM", seed = seed)
            // Headwind is wind speed times the cosine of the angle between wind and heading: 20 kt
            // from 270 on a 240 heading gives 20 × cos 30° ≈ 17.3 kt.
            fun headwind(heading: Double) = w.wind.kts * cos(Math.toRadians(w.wind.fromDeg - heading))
            val longest = w.airport.runways.sortedByDescending { it.lengthFt }.take(4)
            val runway = longest.first { w.runwayInUse in it.ends }
            assertTrue(runway.ends.all { headwind(w.runwayInUse.headingTrue) >= headwind(it.headingTrue) })
            // No end of the four longest runways may beat the chosen end's headwind by more than 1
            // kt.
            assertTrue(longest.flatMap { it.ends }.all { headwind(it.headingTrue) <= headwind(w.runwayInUse.headingTrue) + 1.0 })
        }
    }

    @Test fun windDriftsTheRunwayStaysAndReplayKeepsASnapshotASecondCapped() {
        val w = Shipped.world("KSFO")
        val winds = HashSet<Wind>()
        val runway = w.runwayInUse
        // 144200 steps of 0.1 s run 14420 s; one snapshot a second would give 14420, so a size of
        // 14400 shows the cap.
        repeat(36000 * 4 + 200) { w.step(0.1); winds += w.wind }
        assertTrue(winds.size > 3 && winds.all { it.kts in 0.0..30.0 && it.fromDeg in 0.0..360.0 })
        assertSame(runway, w.runwayInUse)
        assertEquals(14400, w.replay.size)
        assertTrue(w.replay.zipWithNext().all { (a, b) -> Math.abs(b.time - a.time - 1.0) < 0.101 })
        assertEquals(w.aircraft.count { it.status == Status.ACTIVE }, w.replay.last().targets.size)
    }

    @Test fun unknownTypesFlyAsA320AndUnknownAirportsTakeTheFirstMix() {
        val t = Shipped.tables
        assertSame(t.perf("A320"), t.perf("C172"))
        val w = World(Shipped.airport("KJFK").copy(icao = "ZZZZ"), t)
        val seen = HashSet<String>()
        // The first three callsign characters stand for the airline; for ZZZZ all must come from
        // the first airport's mix.
        repeat(36000) { w.step(0.1); w.aircraft.forEach { seen += it.callsign.take(3) } }
        assertTrue(seen.size > 2 && t.byAirport.values.first().keys.containsAll(seen))
        assertNotEquals(t.byAirport.values.first(), t.byAirport["EGLL"])
    }
}
