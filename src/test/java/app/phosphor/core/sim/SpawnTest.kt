/*
 * Steps each world until the first spawn of a flight kind and checks where and how that spawn
 * enters. Arrivals use a STAR chain, else an entry fix, else a synthetic ENTRY point. Departures
 * start on the threshold of the runway in use. Longer runs check the spawn count against the
 * hourly rate, along with unique callsigns and wake suffixes.
 */
package app.phosphor.core.sim

import app.phosphor.core.Vec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpawnTest {
    /**
     * No step limit: it returns only once a spawn of that flight kind appears.
     */
    private fun firstOf(w: World, flight: Flight): Aircraft {
        while (w.aircraft.none { it.flight == flight }) w.step(0.1)
        return w.aircraft.first { it.flight == flight }
    }

    @Test fun arrivalsJoinAStarOrAnEntryFixOrTheBoundaryLevel() {
        val w = Shipped.world("KJFK")
        // Each chain is an enroute transition's fixes followed by the STAR's common legs, with
        // duplicates dropped so a fix at the join counts once; the spawned route must equal one
        // whole chain.
        val chains = w.airport.stars.flatMap { s ->
            val common = s.transitions.first { it.type == "common" }.legs
            s.transitions.filter { it.type == "enroute" }.map { t -> (t.legs + common).map { it.fix }.distinct() }
        }
        val a = firstOf(w, Flight.ARRIVAL)
        assertTrue(a.route.map { it.id } in chains)
        assertTrue(a.pos.distanceTo(a.route[0].pos) in 5.0..9.0 && a.alt in listOf(9000.0, 10000.0, 11000.0, 12000.0))
        assertTrue(a.lateral == Lateral.ROUTE && a.targetAlt == a.alt && a.vs == 0.0)

        // Without STARs an arrival must start on a single entry fix within 43 nm; without fixes as
        // well it gets an ENTRY point 35 nm out and itself appears about 42 nm out.
        val noStars = World(w.airport.copy(stars = emptyList()), Shipped.tables)
        val e = firstOf(noStars, Flight.ARRIVAL).route.single()
        assertTrue(e.fix.entry && e.pos.length <= 43.0)

        val nothing = World(w.airport.copy(stars = emptyList(), fixes = emptyList()), Shipped.tables)
        val b = firstOf(nothing, Flight.ARRIVAL)
        assertEquals("ENTRY", b.route.single().id)
        assertEquals(35.0, b.route.single().pos.length, 1e-6); assertEquals(42.0, b.pos.length, 1.0)
    }

    @Test fun departuresLeaveTheRunwayInUseTowardASidExit() {
        val w = Shipped.world("EDDF")
        val d = firstOf(w, Flight.DEPARTURE)
        val exits = w.airport.sids.flatMap { it.transitions }.filter { it.type == "enroute" }.map { it.legs.last().fix }
        assertEquals(w.runwayInUse.id, d.runway)
        assertTrue(d.pos.distanceTo(Shipped.final(w, 0.0).first) < 0.1 && d.alt < 500)
        assertTrue(d.targetAlt == 5000.0 && d.lateral == Lateral.ROUTE && d.route.single().id in exits)
    }

    @Test fun cadenceFollowsTheHourlyRateWithUniqueCallsignsAndWakeSuffixes() {
        fun arrivalsInAnHour(hour: Double): Int {
            val w = Shipped.world("KLAX", hour = hour)
            repeat(36000) { w.step(0.1) }
            return w.stats.handled
        }
        val ap = Shipped.airport("KLAX")
        // Expected hourly count is daily movements times the noon percentage over 100 times
        // SECTOR_SHARE; a value of 20 would allow 12..28 handled.
        val busy = ap.movementsPerDay * ap.hourly[12] / 100 * World.SECTOR_SHARE
        val n = arrivalsInAnHour(12.0)
        assertTrue("$n in an hour, $busy expected", n in (busy * 0.6).toInt()..(busy * 1.4).toInt())
        // A run starting at 03:00 must stay at six or fewer, so the hourly table is honoured at
        // quiet hours too.
        assertTrue(arrivalsInAnHour(3.0) <= 6)

        val w = Shipped.world("OMDB")
        val seen = HashMap<Int, Aircraft>()
        repeat(72000) { w.step(0.1); w.aircraft.forEach { seen.putIfAbsent(it.id, it) } }
        assertTrue(seen.size > 20)
        assertEquals(seen.size, seen.values.map { it.callsign }.toSet().size)
        for (a in seen.values) {
            val suffix = when (a.perf.wake) { "H" -> " heavy"; "J" -> " super"; else -> "" }
            // Characters after the first three of the callsign are read as a number, which must be
            // spoken in words and then followed by " heavy" for wake H or " super" for J.
            assertTrue(a.spoken, a.spoken.endsWith(spokenNumber(a.callsign.drop(3).toInt()) + suffix))
        }
        assertTrue(seen.values.any { it.spoken.endsWith(" super") } && seen.values.any { it.spoken.endsWith(" heavy") })
    }
}
