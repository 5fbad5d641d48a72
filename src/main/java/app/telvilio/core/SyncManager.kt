package app.telvilio.core

/**
 * 同期アルゴリズムの純粋ロジック (通信は [ApiClient])。
 *  - pull: サーバの state を取得し、version を追跡する。
 *  - push: 競合時はサーバの最新 state を採用し、呼び出し元がそれを扱う。
 */
class SyncManager(private val api: ApiClient) {
    /**
     * Zero until the first pull or push; every push sends it as the base version.
     */
    var version: Long = 0
        private set

    /** クラウドから現在の state を取得。state が無ければ null。 */
    suspend fun pull(): AppState? {
        val s = api.getSync()
        // Recorded even when the state is null.
        version = s.version
        return s.state
    }

    /**
     * state を保存する。競合時はサーバの最新 state を返す (version も採用する)。
     * null なら保存完了。
     */
    suspend fun push(state: AppState): AppState? = when (val r = api.putSync(version, state)) {
        is PushResult.Ok -> { version = r.version; null }
        is PushResult.Conflict -> { version = r.server.version; r.server.state }
    }
}
