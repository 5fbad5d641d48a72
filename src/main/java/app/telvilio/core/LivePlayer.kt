/*
 * Serializable player record; only id and name are required, while av, color and uid default to
 * null.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class LivePlayer(
    val id: String,
    val name: String,
    val av: String? = null,
    val color: String? = null,
    val uid: String? = null,
)
