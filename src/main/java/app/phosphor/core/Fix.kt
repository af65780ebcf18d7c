package app.phosphor.core

import kotlinx.serialization.Serializable

/**
 * A navigation fix identified by [id], positioned at [lat]/[lon].
 *
 * [kind] names the fix class and defaults to `wp`; [entry] and [name] are optional.
 */
@Serializable
data class Fix(
    val id: String,
    val lat: Double,
    val lon: Double,
    val kind: String = "wp",
    val entry: Boolean = false,
    val name: String? = null,
)
