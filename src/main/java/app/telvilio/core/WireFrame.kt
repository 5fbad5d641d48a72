/*
 * Serializable data holder with three required numbers, an optional screen string, two optional
 * WireNode lists and a string list.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Every optional field defaults to null, so decoded input may omit it.
 */
@Serializable
data class WireFrame(
    val t: Long,
    val w: Int,
    val h: Int,
    val screen: String? = null,
    val full: List<WireNode>? = null,
    val upd: List<WireNode>? = null,
    val del: List<String>? = null,
)
