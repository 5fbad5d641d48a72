/*
 * Builds an outline with a straight top and straight sides, and a bottom that curves downward,
 * with the curve depth converted from Dp to pixels each time.
 */
package app.telvilio.android.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Bottom edge curving downward.
 */
internal class BottomCurveShape(private val curve: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val c = with(density) { curve.toPx() }
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width, size.height - c)
            // The sides end c above the bottom and the control point sits c below it, so the
            // curve's centre touches the bottom edge exactly; with height 100 and c 20, the centre
            // is 0.25·80 + 0.5·120 + 0.25·80 = 100.
            quadraticBezierTo(size.width / 2f, size.height + c, 0f, size.height - c)
            close()
        }
        return Outline.Generic(path)
    }
}
