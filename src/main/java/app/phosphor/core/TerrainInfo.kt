package app.phosphor.core

import kotlinx.serialization.Serializable

/** The square terrain image around the airport: [halfNm] is half its side in nm, [size] its side in texels. */
@Serializable
data class TerrainInfo(
    val halfNm: Double,
    val size: Int,
)
