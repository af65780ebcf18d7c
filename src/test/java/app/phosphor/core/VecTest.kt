/*
 * Checks the flat-frame geometry: compass bearings, the unit headings that bearingTo reads back,
 * distance, and the wrapping helpers for headings and turns.
 */
package app.phosphor.core

import org.junit.Assert.assertEquals
import org.junit.Test

class VecTest {
    @Test fun bearingsAreCompassDegreesClockwiseFromNorth() {
        val o = Vec(0.0, 0.0)
        assertEquals(0.0, o.bearingTo(Vec(0.0, 5.0)), 1e-9)
        assertEquals(90.0, o.bearingTo(Vec(5.0, 0.0)), 1e-9)
        // atan2(-1, -1) is -135°, and wrapping that gives 225, or southwest.
        assertEquals(225.0, o.bearingTo(Vec(-1.0, -1.0)), 1e-9)
        assertEquals(270.0, o.bearingTo(Vec(-3.0, 0.0)), 1e-9)
        // heading() is the inverse: the unit vector that bearingTo reads back
        for (deg in listOf(0.0, 45.0, 135.0, 300.0)) {
            val h = Vec.heading(deg)
            assertEquals(1.0, h.length, 1e-9)
            assertEquals(deg, o.bearingTo(h * 7.0), 1e-9)
        }
        assertEquals(5.0, Vec(1.0, 1.0).distanceTo(Vec(4.0, 5.0)), 1e-9)
    }

    @Test fun turnsTakeTheShortWayAndHeadingsWrap() {
        // turnTo gives the signed shortest turn: from 350 to 10 is +20, not -340.
        assertEquals(20.0, 350.0.turnTo(10.0), 1e-9)
        assertEquals(-20.0, 10.0.turnTo(350.0), 1e-9)
        assertEquals(330.0, (-30.0).wrap360(), 1e-9)
        assertEquals(10.0, 370.0.wrap360(), 1e-9)
    }
}
