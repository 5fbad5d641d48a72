/*
 * Serializable message record where only type is required; every other field defaults to null when
 * absent from input.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class WsMsg(
    val type: String,
    val liveId: String? = null,
    val since: Int? = null,
    val ops: List<LiveOp>? = null,
    val status: String? = null,
    val game: LiveGame? = null
)
