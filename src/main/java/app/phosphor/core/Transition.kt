package app.phosphor.core

import kotlinx.serialization.Serializable

/** One transition of a procedure: [type] is "common" or "enroute", flown through [legs] in order. */
@Serializable
data class Transition(
    val type: String,
    val legs: List<Leg>,
)
