/*
 * Serializable single-field payload holding a refresh token string.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable data class RefreshReq(val refreshToken: String)
