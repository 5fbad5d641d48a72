package app.telvilio.core

import kotlinx.serialization.Serializable

/** One on-screen element of a replay frame, in dp: its kind, text and ARGB colours. */
@Serializable
data class WireNode(
    val id: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val type: String,
    val t: String? = null,
    val fg: Long? = null,
    val bg: Long? = null,
)
