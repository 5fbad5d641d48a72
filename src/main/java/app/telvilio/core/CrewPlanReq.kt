/*
 * Serializable request carrying a plan tier, platform and token.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * The productId field may be omitted and then defaults to null.
 */
@Serializable
data class CrewPlanReq(
    val tier: String,
    val platform: String,
    val token: String,
    val productId: String? = null,
)
