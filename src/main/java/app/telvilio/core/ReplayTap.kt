/*
 * Serializable tap with a timestamp and position, as listed in ReplayChunk.taps.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class ReplayTap(val t: Long, val x: Int, val y: Int)
