package app.phosphor.core.sim

/** A copy of the world's targets at a point in time. */
data class Snapshot(val time: Double, val targets: List<SnapTarget>)
