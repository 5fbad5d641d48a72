/*
 * Serializable pro-access flag with an optional expiry string that decodes to null when absent.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class Entitlement(val pro: Boolean, val expiresAt: String? = null)
