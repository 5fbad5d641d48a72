package app.telvilio.core

import kotlinx.serialization.Serializable

/** Push registration request: device [token], [platform] and [lang]. */
@Serializable
data class PushRegister(val token: String, val platform: String, val lang: String)
