/*
 * Decodes aircraft and airline JSON into lookup maps via load, then answers per-type performance
 * queries.
 */
package app.phosphor.core.sim

import kotlinx.serialization.json.Json

/** Data tables the sim draws from, loaded from JSON. */
class Tables(
    val types: Map<String, Perf>,
    val airlines: Map<String, AirlineDef>,
    val byAirport: Map<String, Map<String, Int>>,
) {
    /**
     * Unknown types get A320 figures; if A320 is also missing, getValue throws
     * NoSuchElementException.
     */
    fun perf(type: String): Perf = types[type] ?: types.getValue("A320")

    companion object {
        // Extra JSON keys are skipped rather than failing decoding.
        private val json = Json { ignoreUnknownKeys = true }

        fun load(aircraftJson: String, airlinesJson: String): Tables {
            val a = json.decodeFromString(AircraftFile.serializer(), aircraftJson)
            val l = json.decodeFromString(AirlinesFile.serializer(), airlinesJson)
            return Tables(a.types, l.airlines, l.byAirport)
        }
    }
}
