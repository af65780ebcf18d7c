package app.phosphor.core

import kotlin.math.PI
import kotlin.math.cos

/** Equirectangular projection centred on (lat0, lon0), in nautical miles (60 nm per deg lat). */
class Projection(val lat0: Double, val lon0: Double) {
    /**
     * Fixed at lat0, so east-west distances lose accuracy away from the centre latitude.
     */
    private val cosLat = cos(lat0 * PI / 180.0)
    fun toLocal(lat: Double, lon: Double) = Vec((lon - lon0) * 60.0 * cosLat, (lat - lat0) * 60.0)
    fun toLatLon(x: Double, y: Double): Pair<Double, Double> =
        lat0 + y / 60.0 to lon0 + x / (60.0 * cosLat)
}
