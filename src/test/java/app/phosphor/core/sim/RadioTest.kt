/*
 * Checks radio phraseology: how numbers, altitudes, runways and headings are spoken, the pairing
 * of each clearance with its readback, the misread rate by realism level, and the 300-line cap on
 * the log.
 */
package app.phosphor.core.sim

import app.phosphor.core.Vec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RadioTest {
    @Test fun numbersAltitudesRunwaysAndHeadingsAreSpokenAsPilotsSayThem() {
        assertEquals("two zero niner", spokenNumber(209))
        // Above 10,000 ft the thousands are spoken digit by digit; from 24,000 ft the altitude
        // becomes a flight level.
        assertEquals("one one thousand five hundred", World.spokenAlt(11500.0))
        assertEquals("five thousand", World.spokenAlt(5000.0))
        assertEquals("eight hundred", World.spokenAlt(800.0))
        assertEquals("flight level two four zero", World.spokenAlt(24000.0))
        assertEquals("zero niner left", World.spokenRunway("09L"))
        assertEquals("two seven right", World.spokenRunway("27R"))
        assertEquals("one eight center", World.spokenRunway("18C"))
        assertEquals("three six", World.spokenRunway("36"))
        // Headings are always three digits, so 5 is spoken as zero zero five.
        assertEquals("zero zero five", World.spokenHeading(5))
        assertEquals("zero niner zero", World.spokenHeading(90))
        assertEquals("two seven zero", World.spokenHeading(270))
    }

    @Test fun eachClearanceIsSaidAndReadBack() {
        val w = Shipped.world("EGLL")
        val a = Shipped.put(w, Flight.ARRIVAL, Shipped.final(w, 12.0).second, w.runwayInUse.headingTrue, 4000.0)
        val fix = w.fixes.values.first()
        // Each clearance call is paired with the readback the pilot must give.
        val said = listOf(
            { w.altitude(a, 3000) } to "descend and maintain three thousand",
            { w.speed(a, 180) } to "reduce speed to one eight zero knots",
            { w.heading(a, 100, Turn.RIGHT) } to "turn right heading one zero zero",
            { w.direct(a, fix) } to "direct ${fix.fix.name ?: fix.id}",
            { w.hold(a, fix) } to "hold at ${fix.id}",
        )
        for ((clear, readback) in said) {
            clear()
            // The last two log lines are the controller's instruction, from YOU, and the pilot's
            // readback, from the callsign.
            val (you, pilot) = w.log.takeLast(2)
            assertTrue(you.toPilot && you.from == "YOU" && you.text.startsWith("${a.spoken}, "))
            assertEquals("$readback, ${a.spoken}", pilot.text)
            assertEquals(a.callsign, pilot.from)
        }
        assertTrue(w.log.any { it.toPilot && it.text == "${a.spoken}, turn right heading one zero zero" })
    }

    @Test fun proRealismMisreadsAboutOneReadbackInTwentyFive() {
        // At 1 in 25, 2000 clearances should give about 80 misreads, so PRO allows 40 to 130;
        // APPROACH must give none.
        for ((realism, range) in listOf(Realism.PRO to 40..130, Realism.APPROACH to 0..0)) {
            val w = Shipped.world("EGLL", realism = realism)
            val a = Shipped.put(w, Flight.ARRIVAL, Vec(0.0, 10.0), 0.0, 5000.0)
            var misread = 0
            repeat(2000) { w.speed(a, 200); if (w.log.last().text == "say again for ${a.spoken}?") misread++ }
            assertTrue("$realism: $misread of 2000", misread in range)
        }
    }

    @Test fun theLogKeepsTheNewest300() {
        val w = Shipped.world("EGLL")
        repeat(400) { w.say(null, "line $it", toPilot = false) }
        assertEquals(300, w.log.size)
        assertEquals(listOf("line 100", "line 399"), listOf(w.log.first().text, w.log.last().text))
    }
}
