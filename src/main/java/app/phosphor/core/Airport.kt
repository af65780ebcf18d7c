/*
 * Defines the serializable airport model, with defaults that let optional fields be missing from
 * JSON, plus heading and unit helpers on Double. Airports decode through one shared Json instance
 * that skips unknown keys.
 */
package app.phosphor.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Kotlin's % keeps the dividend's sign, so adding 360 before the second % maps negatives into
 * range, e.g. -30 becomes 330.
 */
fun Double.wrap360(): Double = ((this % 360) + 360) % 360
/**
 * Signed shortest turn in degrees, in (-180, 180]: from 350 to 10 gives 20, and from 10 to 350
 * gives 340, which becomes -20.
 */
fun Double.turnTo(to: Double): Double { var d = (to - this).wrap360(); if (d > 180) d -= 360; return d }
fun Double.sqr() = this * this
fun ftToNm(ft: Double) = ft / 6076.12

/**
 * Airport data model, read from and written to JSON.
 */

@Serializable
data class Airport(
    val icao: String,
    val iata: String = "",
    val name: String,
    val city: String = "",
    val country: String = "",
    val lat: Double,
    val lon: Double,
    val elevFt: Int = 0,
    val tz: String = "UTC",
    val magVar: Double = 0.0,
    val movementsPerDay: Int = 800,
    val hourly: List<Double> = List(24) { 1.0 },
    val runways: List<Runway>,
    val videoMap: List<Polyline> = emptyList(),
    val coast: List<Polyline> = emptyList(),
    val fixes: List<Fix> = emptyList(),
    val stars: List<Procedure> = emptyList(),
    val sids: List<Procedure> = emptyList(),
    val airlines: List<Airline> = emptyList(),
    val attribution: String = "",
    /**
     * Heightfield for the airport area. Null for airports without terrain data.
     */
    val terrain: TerrainInfo? = null,
) {
    // A new Projection is built from lat and lon on each access.
    val projection: Projection
        get() = Projection(lat, lon)

    companion object {
        val json = Json { ignoreUnknownKeys = true }

        fun fromJson(text: String): Airport =
            json.decodeFromString<Airport>(text)
    }
}
