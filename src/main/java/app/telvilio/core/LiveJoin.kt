/*
 * Serializable join request: a token plus a watch flag, which defaults to false when absent.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class LiveJoin(val token: String, val watch: Boolean = false)
