package app.telvilio.android.replay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.telvilio.android.data.isRobolectric
import app.telvilio.core.Telemetry
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Session replay recorder. While replay is enabled, an activity is attached and the app is
 * started, a main-looper ticker captures the attached activity every `INTERVAL_MS` and hands
 * the frame to [Telemetry] as a snapshot. Taps are forwarded while the ticker runs.
 *
 * Five consecutive capture failures stop the ticker; it starts again on the next refresh.
 */
internal object ReplayRecorder {
    private const val INTERVAL_MS = 1_000L
    private const val FAIL_LIMIT = 5

    /**
     * Held weakly so the recorder does not keep the activity reachable; a collected activity
     * counts as detached.
     */
    private var activity: WeakReference<Activity>? = null
    private var tel: Telemetry? = null
    private var running = false
    private var failures = 0

    /** Duration of the last successful capture in milliseconds. */
    @Volatile
    var lastCaptureMs: Double = 0.0
        private set
    /**
     * All state changes and ticks run on the main looper, so the plain fields need no locking.
     */
    private val main = Handler(Looper.getMainLooper())

    // Reschedules itself as long as the recorder is running.
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            snapshot()
            // Re-checked because snapshot can stop the recorder, after the failure limit or a lost
            // activity.
            if (running) main.postDelayed(this, INTERVAL_MS)
        }
    }

    /** Makes [a] the capture target and re-evaluates whether recording should run. */
    fun attach(a: Activity, t: Telemetry) {
        activity = WeakReference(a)
        tel = t
        refresh()
    }

    /** Forgets [a] if it is the current capture target. */
    fun detach(a: Activity) {
        if (activity?.get() === a) {
            activity = null
            refresh()
        }
    }

    /** Starts or stops the ticker on the main looper depending on the current state. */
    fun refresh() {
        // Callable from any thread; off-main calls are reposted so running and failures are only
        // touched on the main looper.
        val onMain = Looper.myLooper() === main.looper
        if (!onMain) {
            main.post { refresh() }
            return
        }
        val want = !isRobolectric() && (tel?.replayEnabled == true) &&
            activity?.get() != null &&
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        if (want && !running) {
            running = true
            failures = 0
            // Clears any leftover tick so only one chain of ticks is ever pending.
            main.removeCallbacks(tick)
            main.post(tick)
        } else if (!want && running) {
            running = false
            main.removeCallbacks(tick)
        }
    }

    /** Records a tap on release; `density` converts pixel coordinates to dp. */
    fun tap(ev: MotionEvent, density: Float) {
        if (!running || ev.actionMasked != MotionEvent.ACTION_UP) return
        val t = tel ?: return
        // Telemetry errors are swallowed so they never escape into touch handling.
        runCatching {
            t.replayTap(System.currentTimeMillis(), (ev.x / density).roundToInt(), (ev.y / density).roundToInt())
        }
    }

    private fun snapshot() {
        // A collected activity makes refresh stop the ticker.
        val a = activity?.get() ?: run { refresh(); return }
        val t = tel ?: return
        try {
            val t0 = android.os.SystemClock.elapsedRealtimeNanos()
            // A null frame skips the snapshot without counting a failure or resetting the count.
            val frame = ReplayCapture.capture(a) ?: return
            // Nanoseconds to milliseconds, for example 2_500_000 ns gives 2.5.
            lastCaptureMs = (android.os.SystemClock.elapsedRealtimeNanos() - t0) / 1_000_000.0
            t.replaySnapshot(System.currentTimeMillis(), frame.w, frame.h, frame.nodes)
            failures = 0
        } catch (_: Throwable) {
            // Stop capturing after repeated failures.
            if (++failures >= FAIL_LIMIT) {
                // A later refresh that wants recording restarts the ticker with failures reset to
                // zero.
                running = false
                main.removeCallbacks(tick)
            }
        }
    }
}
