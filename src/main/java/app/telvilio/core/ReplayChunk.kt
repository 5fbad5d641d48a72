/*
 * Serializable record for one numbered slice of a replay session, holding its time bounds, frames
 * and taps, with kind defaulting to "app".
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class ReplayChunk(
    val session: String,
    val seq: Int,
    val kind: String = "app",
    val t0: Long,
    val t1: Long,
    val frames: List<WireFrame> = emptyList(),
    val taps: List<ReplayTap> = emptyList(),
)
