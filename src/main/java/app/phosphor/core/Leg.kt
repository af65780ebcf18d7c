package app.phosphor.core

import kotlinx.serialization.Serializable

/**
 * One leg referencing a fix by its ID in [fix], with optional
 * [altMin]/[altMax]/[speed] values.
 */
@Serializable
data class Leg(
    val fix: String,
    val altMin: Int? = null,
    val altMax: Int? = null,
    val speed: Int? = null,
)
