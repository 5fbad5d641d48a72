package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Device fingerprint. The standalone, touch and online flags default
 * to true.
 */
@Serializable
data class TelDevice(
    val ua: String,
    val lang: String,
    val tz: String? = null,
    val sw: Int? = null,
    val sh: Int? = null,
    val dpr: Double? = null,
    val standalone: Boolean = true,
    val touch: Boolean = true,
    val online: Boolean = true,
    val wd: Boolean = false,
    val dark: Boolean = false,
    val app: String = "native",
)
