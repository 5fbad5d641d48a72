/*
 * Serializable request holding a token and an optional product id that defaults to null.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable data class IapReq(val token: String, val productId: String? = null)
