package app.phosphor.core

import kotlinx.serialization.Serializable

/** A polyline tagged with a kind and an optional reference id. */
@Serializable
data class Polyline(
    val kind: String,
    val points: List<List<Double>>,
    val ref: String? = null,
)
