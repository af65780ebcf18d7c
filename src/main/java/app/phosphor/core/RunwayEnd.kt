/*
 * Serializable runway end: position, true heading, and elevation and displacement, which default
 * to zero.
 */
package app.phosphor.core

import kotlinx.serialization.Serializable

@Serializable
data class RunwayEnd(
    val id: String,
    val lat: Double,
    val lon: Double,
    val headingTrue: Double,
    val elevFt: Double = 0.0,
    val displacedFt: Int = 0,
)
