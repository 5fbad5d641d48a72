/*
 * Serializable reply holding an ok flag and a LiveOp list; status defaults to "live" when absent.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class LiveOpResult(val ok: Boolean, val ops: List<LiveOp>, val status: String = "live")
