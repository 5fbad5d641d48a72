/*
 * Serializable record holding one required pid string.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class CrewClaim(
    val pid: String,
)
