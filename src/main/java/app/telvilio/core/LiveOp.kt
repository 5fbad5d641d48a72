package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * One entry of a live game's op log, as the server keeps it: a [LiveOpReq] plus the account that
 * sent it.
 */
@Serializable
data class LiveOp(
    val seq: Int, val type: String, val opId: String,
    val pts: Int? = null, val miss: Boolean = false, val foul: Boolean = false,
    val aim: Int? = null, val p: String? = null, val by: String? = null, val mercy: Boolean = false,
)
