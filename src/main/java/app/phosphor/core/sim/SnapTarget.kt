/*
 * Per-target state held in a Snapshot; equality compares every field.
 */
package app.phosphor.core.sim

data class SnapTarget(
    val id: Int, val x: Double, val y: Double, val alt: Double,
    val hdg: Double, val gs: Double, val callsign: String,
)
