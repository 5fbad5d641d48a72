package app.telvilio.core

/** Ereignisse eines Live-Spiels, an den LiveHost gemeldet. */
sealed class LiveEvent {
    /**
     * by may be null, so handlers must cope with an unknown starter.
     */
    data class Started(val gameId: String, val by: String?) : LiveEvent()
    data class Conflict(val gameId: String) : LiveEvent()
    data class Connection(val online: Boolean) : LiveEvent()
}
