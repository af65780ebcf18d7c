/*
 * Serializable performance figures for one aircraft type, which Tables.perf looks up by type name.
 */
package app.phosphor.core.sim

import kotlinx.serialization.Serializable

@Serializable
data class Perf(
    val name: String, val wake: String,
    val cruise: Int, val descent: Int, val approach: Double, val vref: Double,
    val climbRate: Double, val descentRate: Double, val turnRate: Double,
)
