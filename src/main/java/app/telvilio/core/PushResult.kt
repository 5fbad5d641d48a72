package app.telvilio.core

/** Outcome of a push to the server. */
sealed class PushResult {
    /** Push accepted; [version] is the resulting version. */
    data class Ok(val version: Long) : PushResult()

    /** Push rejected; [server] is the server's SyncState. */
    data class Conflict(val server: SyncState) : PushResult()
}
