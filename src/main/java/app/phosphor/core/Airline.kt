/*
 * Serializable airline record; weight defaults to 1.0 when absent from input.
 */
package app.phosphor.core

import kotlinx.serialization.Serializable

@Serializable data class Airline(val icao: String, val callsign: String, val types: List<String>, val weight: Double = 1.0)
