/*
 * Serializable wrapper for one code string, which must be present when decoding.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(val code: String)
