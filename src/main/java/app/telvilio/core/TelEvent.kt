package app.telvilio.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One queued telemetry event. */
@Serializable
data class TelEvent(
    val id: String,
    val event: String,
    val t: String,
    val install: String,
    val sessionId: String,
    val sessionN: Int,
    val app: String,
    val route: String,
    val pro: Boolean,
    val lang: String,
    val user: String? = null,
    val props: JsonObject = JsonObject(emptyMap()),
)
