package app.telvilio.android.data

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.telvilio.android.BuildConfig
import app.telvilio.android.replay.ReplayRecorder
import app.telvilio.core.TelDevice
import app.telvilio.core.Telemetry
import app.telvilio.core.TelemetryStore
import io.ktor.client.engine.okhttp.OkHttp
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Anonymous telemetry — one shared [Telemetry] for the process, anon-id persisted in SharedPreferences.
 * Under Robolectric it has no endpoint and is never started.
 */
object Tel {
    @Volatile private var inst: Telemetry? = null
    var opened = false

    /**
     * Checked again under the lock, so create runs once and the crash handler and lifecycle
     * observer are installed only once. The application context avoids keeping an Activity alive.
     */
    fun get(context: Context): Telemetry = inst ?: synchronized(this) {
        inst ?: create(context.applicationContext).also { inst = it }
    }

    private fun create(ctx: Context): Telemetry {
        val sp = ctx.getSharedPreferences("telvilio_tel", Context.MODE_PRIVATE)
        val tel = Telemetry(
            if (isRobolectric()) null else "https://telemetry.example",
            object : TelemetryStore {
                override fun load(key: String) = sp.getString(key, null)
                // commit() writes synchronously, so a saved value is on disk before save returns.
                override fun save(key: String, value: String) { sp.edit().putString(key, value).commit() }
            },
            OkHttp.create(),
            BuildConfig.VERSION_NAME,
            { device(ctx, BuildConfig.VERSION_NAME) },
        )
        if (!isRobolectric()) {
            tel.start()
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) { tel.foreground(); ReplayRecorder.refresh() }
                override fun onStop(owner: LifecycleOwner) { tel.background(); ReplayRecorder.refresh() }
            })
            // Replay recording follows replay setting changes.
            tel.onReplayChange = { ReplayRecorder.refresh() }
            // Crash capture — track an 'error' then synchronously flush (bounded to 1.5 s) before
            // chaining to the original handler.
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            // Telemetry errors are swallowed so the previous handler, if any, still runs, and the
            // flush wait is capped at 1.5 s so the crash is not held up longer.
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                runCatching { tel.track("error", crashProps(e)) }
                runCatching { runBlocking { withTimeoutOrNull(1_500) { tel.flush() } } }
                prev?.uncaughtException(t, e)
            }
        }
        return tel
    }

    /** The crash event's props: a bounded `msg`/`kind`/`fatal` plus the bounded stack as `stack`. */
    fun crashProps(e: Throwable): Map<String, Any> = mapOf(
        "msg" to "${e::class.java.simpleName}: ${e.message}".take(300),
        "kind" to "crash", "fatal" to true,
        "stack" to JsonPrimitive(e.stackTraceToString().take(4000)),
    )

    /**
     * Viewport is in dp: a 1080 px wide screen at density 2.625 gives sw 411.
     */
    private fun device(ctx: Context, version: String): TelDevice {
        val dm = ctx.resources.displayMetrics
        val dark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        return TelDevice(
            ua = "Telvilio-Android/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})",
            lang = Locale.getDefault().toLanguageTag(),
            tz = TimeZone.getDefault().id,
            sw = (dm.widthPixels / dm.density).toInt(),       // dp
            sh = (dm.heightPixels / dm.density).toInt(),
            dpr = dm.density.toDouble(),                      // Android 'device pixel ratio' = density
            dark = dark,
        )
    }
}

/**
 * Under Robolectric the build fingerprint is "robolectric". Telemetry then gets no endpoint and is
 * neither started nor hooked in.
 */
internal fun isRobolectric(): Boolean = android.os.Build.FINGERPRINT == "robolectric"
