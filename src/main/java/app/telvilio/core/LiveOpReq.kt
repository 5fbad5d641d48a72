/*
 * Serializable request in which seq, type and opId are required; every other field defaults to
 * null or false when omitted.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class LiveOpReq(
    val seq: Int, val type: String, val opId: String,
    val pts: Int? = null, val miss: Boolean = false, val foul: Boolean = false,
    val aim: Int? = null, val p: String? = null, val mercy: Boolean = false,
)
