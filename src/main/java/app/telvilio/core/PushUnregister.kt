package app.telvilio.core

import kotlinx.serialization.Serializable

/** Push unregistration request for a device [token]. */
@Serializable
data class PushUnregister(val token: String)
