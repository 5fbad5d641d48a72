package app.telvilio.android.data

import android.content.Context
import app.telvilio.android.BuildConfig
import app.telvilio.core.ApiClient
import app.telvilio.core.AppState
import app.telvilio.core.SyncManager
import app.telvilio.core.TokenStore
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the per-install anonymous session and sequences push/pull around
 * local state. Push is coalesced with a debounce; pull seeds first-login.
 */
class SyncService(
  context: Context,
  engine: HttpClientEngine = OkHttp.create(),
  // The server this build syncs with; -Dtelvilio.sync=URL points it at another one.
  baseUrl: String = System.getProperty("telvilio.sync", BuildConfig.SYNC_BASE_URL),
  private val tokenStore: TokenStore = SecureTokenStore(context),
) {
  val api = ApiClient(baseUrl, tokenStore, engine)
  private val sync = SyncManager(api)
  private val scope = CoroutineScope(Dispatchers.IO)
  private var pushJob: Job? = null

  // Serialize ensureAuth so concurrent boot+auth push/pull don't each mint an
  // anonymous session.
  private val authLock = Mutex()

  /** Ensure a device session exists, minting an anonymous one on first use. */
  suspend fun ensureAuth() {
    authLock.withLock { if (tokenStore.load() == null) api.authAnonymous() }
  }

  /** On launch: ensure a session, then pull and seed local state if non-empty. */
  fun bootstrap(adoptServer: (AppState) -> Unit) {
    scope.launch {
      runCatching {
        ensureAuth()
        val server = sync.pull()
        // Empty server state is not adopted, so local data is never replaced by nothing.
        if (server != null && (server.games.isNotEmpty() || server.players.isNotEmpty()))
          adoptServer(server)
      }
    }
  }

  /** Coalesced push: debounce rapid edits, then push the current state. */
  fun schedulePush(current: () -> AppState, adoptServer: (AppState) -> Unit) {
    // Each call replaces the pending push, so only the last edit in a burst pushes: edits at 0 and
    // 1000 ms push once, at 2500 ms.
    pushJob?.cancel()
    pushJob = scope.launch {
      delay(1500)
      runCatching {
        ensureAuth()
        // current() is read after the delay, so the latest state is sent.
        val merged = sync.push(current())
        if (merged != null) adoptServer(merged)
      }
    }
  }

  /** Exchange a native Google/Apple credential; on a different account, merge server state. */
  suspend fun signIn(provider: String, idToken: String, current: () -> AppState): SignInResult {
    authLock.withLock {
      // authLock held by withLock; check the store directly instead of re-entering via ensureAuth().
      val priorUser = tokenStore.load()?.userId
      val tokens = if (provider == "apple") api.authApple(idToken) else api.authGoogle(idToken)
      // Signing into the account already held keeps local state as is; nothing is pulled or
      // pushed.
      if (tokens.userId == priorUser) return SignInResult(switched = false, server = null)
      // Cancel a pending debounced push so state queued before the account switch is not sent
      // afterwards.
      pushJob?.cancel()
      val server = sync.pull()
      // An empty server account gets this device's state uploaded; otherwise server state is
      // returned and local edits are not pushed.
      return if (server == null || (server.games.isEmpty() && server.players.isEmpty())) {
        SignInResult(switched = true, server = sync.push(current()))
      } else {
        SignInResult(switched = true, server = server)
      }
    }
  }

  /** Redeem a Google purchase token with the server. Mints a session if needed; false on failure. */
  suspend fun redeemGoogle(purchaseToken: String, productId: String): Boolean = runCatching {
    ensureAuth()
    api.iapGoogle(purchaseToken, productId).pro
  }.getOrDefault(false)

  /** Pro-entitlement flag; false on any failure. */
  suspend fun entitlement(): Boolean = runCatching { api.getEntitlement() }.getOrDefault(false)
}
