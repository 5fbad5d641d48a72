/*
 * Receives FCM events. A new token goes through Push.send, which skips repeats and uploads, using
 * an ApiClient taken from SyncService. A received message goes to Push.show.
 */
package app.telvilio.android.data

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM のトークン更新と受信メッセージを扱うサービス。
 */
class TelvilioMessagingService : FirebaseMessagingService() {
    /**
     * トークン再生成時、ログイン済みなら新トークンをサーバへ登録する。
     * API クライアントを用意できなければ何もしない。
     */
    override fun onNewToken(token: String) {
        // If constructing SyncService or reading its api throws, the token is dropped.
        val api = runCatching { SyncService(applicationContext).api }.getOrNull() ?: return
        // A token issued while logged out is not sent; register can send it after login.
        if (api.userId() != null) Push.send(applicationContext, api, token)
    }

    /**
     * 受信メッセージを通知として表示する。notification 欄が無ければ data の title/body を使う。
     * type 未指定は "admin" 扱い。
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // The notification fields are preferred for the title and body, with data values as
        // fallback.
        val type = message.data["type"] ?: "admin"
        val link = message.data["link"]
        Push.show(
            applicationContext,
            message.notification?.title ?: message.data["title"],
            message.notification?.body ?: message.data["body"],
            type,
            link,
        )
    }
}
