package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * A replay chunk together with the install it belongs to. Both fields are required.
 */
@Serializable
data class ReplayBatch(
    val install: String,
    val replay: ReplayChunk,
)
