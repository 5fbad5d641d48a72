package app.telvilio.core

import kotlinx.serialization.Serializable

/** Provider sign-in request carrying the ID token. */
@Serializable
data class ProviderLogin(val idToken: String)
