package app.phosphor.core

import kotlinx.serialization.Serializable

/** A named procedure and its transitions. */
@Serializable
data class Procedure(
    val id: String,
    val transitions: List<Transition>,
)
