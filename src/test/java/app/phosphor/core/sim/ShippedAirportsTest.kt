/*
 * Loads every launch airport from the shipped assets and plays each one for half an hour. It
 * checks that spawned traffic flies only that airport's procedure fixes, that enough flights are
 * handled and that arrivals check in. Landings here depend on Shipped.vectorArrivals bringing
 * arrivals to the ILS. A second test checks that a file whose runways key is renamed is rejected.
 */
package app.phosphor.core.sim

import app.phosphor.atc.ui.launchAirports
import app.phosphor.core.Airport
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ShippedAirportsTest {
    @Test fun everyLaunchAirportLoadsAndPlaysHalfAnHour() {
        for (pick in launchAirports) {
            val w = Shipped.world(pick.icao)
            assertEquals(pick.icao, w.airport.icao)
            val starFixes = w.airport.stars.flatMap { s -> s.transitions.flatMap { t -> t.legs.map { it.fix } } }.toSet()
            val exits = w.airport.sids.flatMap { s -> s.transitions.filter { it.type == "enroute" }.map { it.legs.last().fix } }.toSet()
            val seen = HashSet<Int>()
            // 18000 steps of 0.1 s make 1800 simulated seconds, and the controller runs every 50
            // steps, so once every 5 s.
            repeat(18000) { i ->
                w.step(0.1)
                if (i % 50 == 0) Shipped.vectorArrivals(w)
                // seen.add is true only on an aircraft's first sighting, so each route is checked
                // once, as spawned.
                for (a in w.aircraft) if (seen.add(a.id)) {
                    if (a.flight == Flight.ARRIVAL) assertTrue(a.route.all { it.id in starFixes })
                    else assertTrue(a.route.single().id in exits)
                }
            }
            val s = w.stats
            assertTrue("${pick.icao}: ${s.handled} handled", s.handled >= 8 && s.landed > 0 && s.departed > 0)
            assertTrue(w.log.any { Regex("^[A-Z][a-z].* [a-z ]+, with you, descending [a-z ]+ thousand, [a-z0-9]+ arrival$").matches(it.text) })
        }
    }

    @Test fun aFileWithoutRunwaysFailsToLoad() {
        val noRunways = Shipped.text("airports/egll.json").replace("\"runways\"", "\"strips\"")
        assertThrows(SerializationException::class.java) { Airport.fromJson(noRunways) }
    }
}
