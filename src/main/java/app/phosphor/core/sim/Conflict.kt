/*
 * Record pairing two aircraft with lateral and vertical distances and a predicted flag.
 */
package app.phosphor.core.sim

data class Conflict(
    val a: Aircraft,
    val b: Aircraft,
    val lateralNm: Double,
    val verticalFt: Double,
    val predicted: Boolean,
)
