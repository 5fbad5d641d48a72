package app.telvilio.core

/** Small persistent key/value store for telemetry and the review policy. */
interface TelemetryStore {
    fun load(key: String): String?
    fun save(key: String, value: String)
}
