/*
 * Bundles one session's player rows, an MVP row that may be null, pair counts, games and a throw
 * total.
 */
package app.telvilio.core

data class SessionData(
    val session: Session,
    val rows: List<SessionRow>,
    val mvp: SessionRow?,
    val pairCounts: Map<String, Int>,
    val games: List<Game>,
    val throwsTotal: Int
)
