package app.phosphor.core.sim

import app.phosphor.core.Vec

/** Wind the aircraft fly through, reported [fromDeg] (meteorological convention) at [kts]. */
data class Wind(val fromDeg: Double, val kts: Double) {
    /** The velocity the air mass carries aircraft with: pointing downwind, scaled by [kts]. */
    val vector: Vec get() = Vec.heading(fromDeg + 180.0) * kts
}
