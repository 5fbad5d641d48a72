/*
 * Carries a crew's plan state as plain serializable data.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Omitted optional fields decode as null or false.
 */
@Serializable
data class CrewPlan(
    val tier: String,
    val cap: Int,
    val members: Int,
    val expiresAt: String? = null,
    val mine: Boolean = false,
    val overSince: String? = null,
    val active: Boolean = false,
)
