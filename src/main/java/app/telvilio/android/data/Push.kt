/*
 * Runs the client side of FCM. init builds Firebase options from BuildConfig, creates the channel
 * and sets enabled, which register and shouldAsk require, so init must run first. register and
 * send upload the token through ApiClient. The token, the user it was sent for, and whether
 * permission was asked are kept in one private SharedPreferences file. send skips repeats using
 * that file, and unregister reads the saved token from it. show builds a notification whose tap
 * Intent comes from openIntent and carries EXTRA_TYPE.
 */
package app.telvilio.android.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.telvilio.android.BuildConfig
import app.telvilio.android.MainActivity
import app.telvilio.android.R
import app.telvilio.android.ui.I18n
import app.telvilio.android.ui.t
import app.telvilio.core.ApiClient
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Push通知(FCM)のクライアント側ライフサイクル: トークン発行・登録・解除と通知権限の段階要求。
 * Firebase 設定が空のビルドでは無効のまま何もしない。
 */
object Push {
    const val CHANNEL = "telvilio_default"
    /**
     * The extra key written by openIntent; pushOpenFrom reads it to recognise taps on
     * notifications built here.
     */
    const val EXTRA_TYPE = "telvilio_push_type"
    private const val K_ASKED = "perm_asked"
    private const val K_REG_UID = "reg_uid"
    private const val K_TOKEN = "token"
    private const val PREFS = "telvilio_push"

    /**
     * Volatile makes init's write visible to other threads; only init can change it, and once it
     * is true, init returns early.
     */
    @Volatile
    var enabled = false
        private set

    /**
     * send launches its network call here so the caller is not blocked.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Firebase 設定。いずれかが空なら null(Push 無効)。 */
    fun options(): FirebaseOptions? {
        val projectId = BuildConfig.FCM_PROJECT_ID
        val applicationId = BuildConfig.FCM_APPLICATION_ID
        val apiKey = BuildConfig.FCM_API_KEY
        val senderId = BuildConfig.FCM_SENDER_ID
        // Any blank field yields null, so push stays disabled.
        if (listOf(projectId, applicationId, apiKey, senderId).any { it.isBlank() }) return null
        return FirebaseOptions.Builder()
            .setProjectId(projectId)
            .setApplicationId(applicationId)
            .setApiKey(apiKey)
            .setGcmSenderId(senderId)
            .build()
    }

    /** 既定の FirebaseApp が無ければ初期化し、通知チャネルを作る。失敗時は無効のまま。 */
    fun init(ctx: Context) {
        if (isRobolectric() || enabled) return
        val opts = options() ?: return
        enabled = runCatching {
            // Checking for the default app first avoids initialising it a second time; any throw
            // leaves enabled false.
            if (FirebaseApp.getApps(ctx).none { it.name == "[DEFAULT]" }) FirebaseApp.initializeApp(ctx, opts)
            ensureChannel(ctx)
            true
        }.getOrDefault(false)
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun savedToken(ctx: Context): String? = prefs(ctx).getString(K_TOKEN, null)

    /**
     * The tag has the BCP 47 form, e.g. "ja-JP".
     */
    internal fun lang(): String = Locale.getDefault().toLanguageTag()

    fun ensureChannel(ctx: Context) {
        // I18n is initialised before t() supplies the channel name and description.
        I18n.init(ctx)
        val channel = NotificationChannel(CHANNEL, t("お知らせ"), NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = t("フレンド・サークル・ライブ試合のお知らせ")
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** ログイン済みなら FCM SDK から現在のトークンを取得して登録する。 */
    fun register(ctx: Context, api: ApiClient?) {
        if (!enabled || api == null || api.userId() == null) return
        // The application context is captured because the success listener runs later and must not
        // hold the caller's context.
        val app = ctx.applicationContext
        runCatching {
            // runCatching only covers synchronous throws; a failed token task is ignored.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { tok ->
                if (!tok.isNullOrBlank()) send(app, api, tok)
            }
        }
    }

    /**
     * トークンをサーバへ登録する。同じトークン・同じユーザーで登録済みなら何もしない。
     * 登録に成功したときだけトークンとユーザーIDを記録する。
     */
    fun send(ctx: Context, api: ApiClient, token: String) {
        val uid = api.userId() ?: return
        val p = prefs(ctx)
        // The same token for the same user is skipped; the same token after a user switch is sent
        // again.
        if (p.getString(K_TOKEN, null) == token && p.getString(K_REG_UID, null) == uid) return
        // Because the prefs are written only on success, a failed call leaves the old values and
        // the next send retries.
        scope.launch {
            // The token and K_REG_UID are recorded only after the server accepts the token.
            runCatching { api.registerPush(token, "android", lang()) }
                .onSuccess { p.edit().putString(K_TOKEN, token).putString(K_REG_UID, uid).apply() }
        }
    }

    /** 保存済みトークンの登録を解除する。失敗しても登録済みユーザーの記録は消す。 */
    suspend fun unregister(ctx: Context, api: ApiClient) {
        val tok = savedToken(ctx) ?: return
        runCatching { api.unregisterPush(tok) }
        // The token stays saved, but removing the user id makes the next send register again even
        // if the token is unchanged.
        prefs(ctx).edit().remove(K_REG_UID).apply()
    }

    /** 通知権限を尋ねるべきか(Android 13 以降・未許可・未質問)。 */
    fun shouldAsk(ctx: Context): Boolean =
        enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(ctx) && !prefs(ctx).getBoolean(K_ASKED, false)

    /**
     * After this call shouldAsk returns false for good, whether the user granted or denied.
     */
    fun markAsked(ctx: Context) {
        prefs(ctx).edit().putBoolean(K_ASKED, true).apply()
    }

    /**
     * Below Android 13 there is no runtime notification permission, so this is always true.
     */
    fun granted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED

    /** 通知タップで MainActivity を開く Intent。telvilio:// のリンクだけを data に載せる。 */
    fun openIntent(ctx: Context, type: String, link: String?): Intent =
        Intent(ctx, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            link?.takeIf { it.startsWith("telvilio://") }?.let { data = Uri.parse(it) }
            putExtra(EXTRA_TYPE, type)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

    /** 通知を表示する。権限が無ければ何もしない。通知IDは type と link から決める。 */
    fun show(ctx: Context, title: String?, body: String?, type: String, link: String?) {
        // Only the permission is checked here, not enabled.
        if (!granted(ctx)) return
        ensureChannel(ctx)
        // A null link adds the text "null", e.g. "friend" with no link gives "friendnull". The
        // same type and link reuse the id, replacing the earlier notification. The id is also the
        // PendingIntent request code, and FLAG_UPDATE_CURRENT refreshes its extras.
        val id = (type + link).hashCode()
        val pi = PendingIntent.getActivity(
            ctx,
            id,
            openIntent(ctx, type, link),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A missing title falls back to a translated default, and a missing body to an empty
        // string.
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_telvilio)
            .setContentTitle(title ?: t("モルスタ"))
            .setContentText(body ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: ""))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Failures from notify, e.g. a SecurityException, are swallowed.
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }
}
