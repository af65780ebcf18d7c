/*
 * Wraps a string-keyed map of Perf records so kotlinx.serialization can encode and decode it.
 */
package app.phosphor.core.sim

import kotlinx.serialization.Serializable

@Serializable data class AircraftFile(val types: Map<String, Perf>)
