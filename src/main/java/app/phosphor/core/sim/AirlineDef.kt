/*
 * Serializable record pairing a callsign with a list of type strings.
 */
package app.phosphor.core.sim

import kotlinx.serialization.Serializable

@Serializable
data class AirlineDef(
    val callsign: String,
    val types: List<String>,
)
