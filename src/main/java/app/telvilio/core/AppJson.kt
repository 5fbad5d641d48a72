package app.telvilio.core

import kotlinx.serialization.json.Json

/**
 * Shared JSON configuration: unknown keys are ignored, null fields are omitted,
 * defaults are encoded and parsing is lenient.
 */
object AppJson {
    val json = Json {
        ignoreUnknownKeys = true
        // Missing nullable keys also decode as null.
        explicitNulls = false
        encodeDefaults = true
        isLenient = true
    }

    fun encode(state: AppState): String =
        json.encodeToString(AppState.serializer(), state)

    fun decode(text: String): AppState =
        if (text.isBlank()) {
            // Empty or whitespace-only text gives a default state, not a parse failure.
            AppState()
        } else {
            val decoded = json.decodeFromString(AppState.serializer(), text)
            decoded.promoteNamedGuests()
            decoded
        }
}
