/*
 * Serializable season record whose start and end are kept as plain strings.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val id: String,
    val name: String,
    val start: String,
    val end: String,
)
