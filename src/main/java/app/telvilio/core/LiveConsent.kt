/*
 * Carries a single accept flag that kotlinx.serialization can encode and decode.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class LiveConsent(val accept: Boolean)
