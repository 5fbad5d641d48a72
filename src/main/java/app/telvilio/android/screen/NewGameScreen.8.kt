package app.telvilio.android.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch

// Path data is on a 24-unit grid and scaled to the canvas width.
@Composable
private fun RerollIcon() {
    // Remembered so the path strings are parsed once, not on every recomposition.
    val lucide = remember {
        listOf(
            "M20 11a8 8 0 0 0-14.3-4.9L4 8",
            "M4 3v5h5",
            "M4 13a8 8 0 0 0 14.3 4.9L20 16",
            "M20 21v-5h-5"
        ).map { PathParser().parsePathString(it).toPath() }
    }
    Canvas(Modifier.size(18.dp)) {
        val k = size.width / 24f
        // Pivot at the origin keeps the 24-unit grid anchored top-left; the default centre pivot
        // would shift the paths. At 36 px wide, k is 1.5.
        withTransform({ scale(k, k, pivot = Offset.Zero) }) {
            for (p in lucide) {
                // Stroke width is in grid units because it is drawn inside the scale, so 2.2
                // becomes 3.3 px at k = 1.5.
                drawPath(p, Birch.muted, style = Stroke(2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

// Starts the pending game and replaces the current screen with its setup.
private fun startNewGame(nav: Nav, store: AppStore) {
    val g = store.startPending()
    nav.replace(Screen.NewGame(g.id))
}
