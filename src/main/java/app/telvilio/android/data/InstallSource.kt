/*
 * Reports the install's referrer to telemetry at most once per install, using a flag in private
 * shared preferences. collect connects to the Play Install Referrer service; on an OK setup it
 * parses the referrer into source, medium and campaign and reports them. On an unsupported or
 * developer-error setup it reports all nulls. Any other outcome leaves the flag unset, so a later
 * call tries again.
 */
package app.telvilio.android.data

import android.content.Context
import app.telvilio.core.Telemetry
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Captures the Play Install Referrer on first run and forwards the parsed referrer to
 * telemetry. One-shot per install (SharedPrefs guard).
 */
object InstallSource {
    private const val PREFS = "telvilio_ops"
    private const val K_DONE = "install_ref_done"

    /** No-op if already reported. */
    fun collect(ctx: Context, tel: Telemetry) {
        if (isRobolectric()) return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean(K_DONE, false)) return

        // Reports first and only then sets the flag, so if the telemetry call throws, the flag
        // stays false.
        fun done(source: String?, medium: String?, campaign: String?) {
            tel.installSource(source, medium, campaign, null)
            p.edit().putBoolean(K_DONE, true).apply()
        }

        val client: InstallReferrerClient = try {
            InstallReferrerClient.newBuilder(ctx.applicationContext).build()
        } catch (_: Throwable) {
            return
        }
        try {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(code: Int) {
                    if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // A failed read still reports, with whatever parseReferrer returns for
                        // null.
                        val ref = try { client.installReferrer.installReferrer } catch (_: Throwable) { null }
                        val (s, m, c) = parseReferrer(ref)
                        done(s, m, c)
                    } else if (code == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ||
                               code == InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR
                    ) {
                        done(null, null, null)
                    }
                    // The connection is closed for every setup code, including codes that report
                    // nothing and so are retried.
                    try { client.endConnection() } catch (_: Throwable) {}
                }
                override fun onInstallReferrerServiceDisconnected() { /* leave K_DONE false → retry next launch */ }
            })
        } catch (_: Throwable) { /* leave flag false so we try again later */ }
    }
}
