/*
 * Serializable runway record; width and surface fall back to defaults when omitted.
 */
package app.phosphor.core

import kotlinx.serialization.Serializable

@Serializable
data class Runway(
    val id: String,
    val lengthFt: Int,
    val widthFt: Int = 150,
    val surface: String = "asphalt",
    val ends: List<RunwayEnd>,
)
