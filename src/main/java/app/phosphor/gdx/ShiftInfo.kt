/*
 * Holds the shift-wide values that ScopeController.publish copies from the World for display.
 */
package app.phosphor.gdx

data class ShiftInfo(
    val windFrom: Int, val windKts: Int, val runway: String, val localHour: Double,
    val active: Int, val landed: Int, val departed: Int, val losses: Int, val closestNm: Double,
    val runwayEnds: List<String>, val fixes: List<String>,
)
