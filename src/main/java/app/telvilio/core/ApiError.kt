/*
 * Serializable error payload with a required error string and an optional detail that defaults to
 * null.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable data class ApiError(val error: String, val detail: String? = null)
