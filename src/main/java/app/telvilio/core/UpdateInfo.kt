/*
 * Serializable min, latest and url strings; each defaults to null, so absent keys still decode.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable data class UpdateInfo(val min: String? = null, val latest: String? = null, val url: String? = null)
