package app.phosphor.gdx

/**
 * Snapshot of one aircraft's flight strip data.
 */
data class StripInfo(
    val id: Int,
    val callsign: String,
    val type: String,
    val arrival: Boolean,
    val heavy: Boolean,
    val altFt: Int,
    val targetAlt: Int,
    val gs: Int,
    val ias: Int,
    val targetIas: Int,
    val hdgMag: Int,                 // magnetic heading
    val runway: String?,
    val mode: String,
    val distanceNm: Double,
    val conflict: Boolean,
    val selected: Boolean,
    val onFinal: Boolean,
    val handedOff: Boolean,
    val vectored: Boolean,
    val flashUntil: Long,            // System.nanoTime deadline of the strip's flash
)
