package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Only av and requestId (set on incoming requests) may be missing when decoding; the other fields
 * are required.
 */
@Serializable
data class Friend(val userId: String, val name: String, val av: String? = null, val status: String, val requestId: String = "")
