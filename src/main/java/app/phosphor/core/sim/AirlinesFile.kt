/*
 * Serializable root holding airlines keyed by string, plus per-airport string-to-integer maps.
 */
package app.phosphor.core.sim

import kotlinx.serialization.Serializable

@Serializable
data class AirlinesFile(
    val airlines: Map<String, AirlineDef>,
    val byAirport: Map<String, Map<String, Int>>,
)
