/*
 * Gathers games under one day key, with an optional session, possibly null.
 */
package app.telvilio.core

data class HistoryGroup(
    val dayKey: String,
    val session: Session?,
    val games: List<Game>
)
