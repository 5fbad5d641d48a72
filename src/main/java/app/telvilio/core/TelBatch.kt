/*
 * Serializable batch that pairs an install string and one TelDevice with a list of TelEvent
 * entries.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class TelBatch(
    val install: String,
    val device: TelDevice,
    val events: List<TelEvent>
)
