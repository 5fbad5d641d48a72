/*
 * Serializable pairing of a metric name with its numeric target value.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class Goal(
    val metric: String,
    val target: Double
)
