/*
 * Serializable holder of an access token, refresh token and user id; every field is required.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable data class Tokens(val accessToken: String, val refreshToken: String, val userId: String)
