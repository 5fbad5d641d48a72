package app.telvilio.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

import app.telvilio.android.data.Tel
import app.telvilio.android.data.pushOpenFrom
import app.telvilio.android.replay.ReplayRecorder
import app.telvilio.android.replay.ReplayThemeBackground
import app.telvilio.android.theme.TelvilioTheme

class MainActivity : ComponentActivity() {
    // Deep link delivered to the activity. Read by Root; cleared once handled.
    private val link = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh launch: after recreation the same intent would otherwise re-deliver the
        // link and track push_open again.
        if (savedInstanceState == null) openFrom(intent)
        setContent {
            TelvilioTheme {
                ReplayThemeBackground()
                // Root gets the pending link and clears it once handled, so each link is acted on
                // once.
                Root(link.value) { link.value = null }
            }
        }
        ReplayRecorder.attach(this, Tel.get(this))
    }

    override fun onDestroy() {
        ReplayRecorder.detach(this)
        super.onDestroy()
    }

    // Record the touch for replay, then dispatch normally.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Recorded before dispatch, so touches that children consume are captured too.
        ReplayRecorder.tap(ev, resources.displayMetrics.density)
        return super.dispatchTouchEvent(ev)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A running activity gets later links here, with no saved-state guard.
        openFrom(intent)
    }

    /** Hand a delivered deep link to Root, and track the push open. */
    private fun openFrom(intent: Intent) {
        val (uri, pushType) = pushOpenFrom(intent)
        // A missing URI leaves any unhandled link in place.
        if (uri != null) link.value = uri
        if (pushType != null) Tel.get(this).track("push_open", mapOf("type" to pushType))
    }
}
