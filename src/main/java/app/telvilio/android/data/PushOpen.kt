package app.telvilio.android.data

import android.content.Intent
import android.net.Uri

/**
 * 通知タップ由来の Intent から遷移先 URI と通知 type を取り出す。
 * 通知由来でなければ Intent の data と null を返す。
 */
fun pushOpenFrom(intent: Intent?): Pair<Uri?, String?> {
    if (intent == null) return null to null
    intent.getStringExtra(Push.EXTRA_TYPE)?.let { return intent.data to it }
    // google.* extras mark a tap on an FCM notification shown by the system. A missing type
    // becomes "unknown".
    if (intent.extras?.containsKey("google.message_id") == true || intent.extras?.containsKey("google.sent_time") == true) {
        // FCM 通知由来の Intent: extras の link/type から遷移先と型を復元する
        val link = intent.getStringExtra("link")?.takeIf { it.startsWith("telvilio://") }
        return (link?.let { Uri.parse(it) } ?: intent.data) to (intent.getStringExtra("type") ?: "unknown")
    }
    return intent.data to null
}
