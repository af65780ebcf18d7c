package app.phosphor.core.sim

/** Settings for a simulation run. */
class Settings(
    val realism: Realism = Realism.APPROACH,
    val trafficLevel: Double = 1.0,
    val sectorNm: Double = 40.0,
    val seed: Long = 1L,
)
