package app.phosphor.core

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** A point or displacement in the airport-local flat frame, in nautical miles (x east, y north). */
data class Vec(val x: Double, val y: Double) {
    val length: Double get() = hypot(x, y)
    fun distanceTo(v: Vec) = (v - this).length
    /** Compass bearing to [v] in [0, 360): 0 = north (+y), clockwise. */
    fun bearingTo(v: Vec) = Math.toDegrees(atan2(v.x - x, v.y - y)).wrap360()
    operator fun plus(v: Vec) = Vec(x + v.x, y + v.y)
    operator fun minus(v: Vec) = Vec(x - v.x, y - v.y)
    operator fun times(k: Double) = Vec(x * k, y * k)

    companion object {
        /** The unit vector of a compass bearing; 90 gives (1, 0). */
        fun heading(deg: Double): Vec = Math.toRadians(deg).let { Vec(sin(it), cos(it)) }
    }
}
