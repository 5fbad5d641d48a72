package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Remote settings. Every field is optional and defaults to null when it is absent.
 */
@Serializable
data class Remote(
    val pro: Boolean? = null,
    val noticeId: String? = null,
    val noticeText: String? = null,
    val noticeTarget: String? = null,
)
