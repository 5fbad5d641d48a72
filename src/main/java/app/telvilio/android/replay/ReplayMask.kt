package app.telvilio.android.replay

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics

// Semantics key marking a subtree as masked in replay captures. Only ReplayCapture reads it.
val ReplayMaskKey = SemanticsPropertyKey<Unit>("TelvilioReplayMask") { a, _ -> a }

/** Masks this subtree in replay captures: it is serialized as one blank `masked` rect. */
fun Modifier.replayMask(): Modifier = semantics { set(ReplayMaskKey, Unit) }

/** Keeps [ReplayCapture.screenBg] in sync with the theme's background color. */
@Composable
fun ReplayThemeBackground() {
    val c = MaterialTheme.colorScheme.background
    // SideEffect runs after every successful composition, so the value follows theme changes.
    // Opaque white is stored as 0xFFFFFFFF rather than -1.
    SideEffect { ReplayCapture.screenBg = argb(c) }
}

/** ARGB of [c] as an unsigned 32-bit value, or null for `Color.Unspecified`. */
fun argb(c: Color): Long? = if (c != Color.Unspecified) (c.toArgb().toLong() and 0xFFFFFFFFL) else null
