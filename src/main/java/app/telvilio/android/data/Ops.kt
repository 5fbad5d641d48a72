/*
 * Helpers that open external links and the Play store listing, request an in-app review, and split
 * an install referrer into utm fields. openStore uses openUrl's Boolean result to decide whether
 * to retry with the web store URL. openUrl and launchReview catch every Throwable, so callers
 * never see a failure.
 */
package app.telvilio.android.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewManagerFactory

/** 外部URL/ストアを開く。開けなかった場合はfalseを返す。 */
fun openUrl(ctx: Context, url: String): Boolean = try {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the application
    // context; any throwable, for example no app handling the scheme, becomes false.
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }); true
} catch (_: Throwable) { false }

/** Play ストアの URL。market で開けなければ web の URL を使う。 */
const val STORE_MARKET_URL = "market://details?id=app.telvilio"
private const val STORE_WEB_URL = "https://play.google.com/store/apps/details?id=app.telvilio"
/** プライバシーポリシーの URL。 */
const val PRIVACY_URL = "https://app.example/privacy"

/** Play ストアを開く: market が開けなければ Play の HTTPS URL で再試行。null/空は market 既定。 */
fun openStore(ctx: Context, url: String?) {
    val target = url?.takeIf { it.isNotBlank() } ?: STORE_MARKET_URL
    if (openUrl(ctx, target)) return
    // market: が開けなければ https へフォールバック
    if (target.startsWith("market:")) openUrl(ctx, STORE_WEB_URL)
}

/**
 * Play In-App Review を要求(Robolectric では無効)。失敗しても例外は外に出さない。
 */
fun launchReview(activity: Activity) {
    if (isRobolectric()) return
    try {
        val mgr = ReviewManagerFactory.create(activity)
        // The review flow is launched only after the request task succeeds, and its outcome is not
        // observed.
        mgr.requestReviewFlow().addOnCompleteListener { t ->
            if (t.isSuccessful) try { mgr.launchReviewFlow(activity, t.result) } catch (_: Throwable) {}
        }
    } catch (_: Throwable) {}
}

/**
 * Play install referrer(utm)をutm_source/utm_medium/utm_campaignへ解析する。
 * 形式: "utm_source=google&utm_medium=cpc&utm_campaign=winter"。
 * 該当キーが無ければnull を返す(クラッシュさせない)。値のデコードに失敗したら生の値を使う。
 */
fun parseReferrer(ref: String?): Triple<String?, String?, String?> {
    if (ref.isNullOrBlank()) return Triple(null, null, null)
    // The text is split at the first '=', so "k=a=b" yields "a=b". An entry without '=' or
    // starting with '=' is dropped. Duplicate keys keep the last value, e.g.
    // "utm_source=x&utm_source=y%20z" gives source "y z".
    val m = ref.split('&').mapNotNull { kv ->
        val i = kv.indexOf('='); if (i <= 0) null else kv.substring(0, i) to runCatching { Uri.decode(kv.substring(i + 1)) }.getOrDefault(kv.substring(i + 1))
    }.toMap()
    return Triple(m["utm_source"], m["utm_medium"], m["utm_campaign"])
}

/**
 * Strings shorter than eight characters are returned whole.
 */
fun shortInstallId(install: String): String = install.take(8)
