package app.telvilio.android.screen

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Screen-pack design tokens.
 */
private object ScreenTokens {
    /**
     * Same values as Birch.Green, Birch.Cream and Birch.Line; ScreenTokens is private, so edits
     * here don't reach the theme.
     */
    val lawn = Color(0xFF205C64)
    val moss = Color(0xFF3C6E70)
    val tint = Color(0xFFE7E0D1)
    val birchDk = Color(0xFF8A6230)
    val paper = Color(0xFFF6F3EA)
    val card = Color.White
    val line = Color(0xFFE8E2D4)
    val ink = Color(0xFF1B2A2B)
    val t2 = Color(0xFF596560)
    val t3 = Color(0xFF8A8E86)
    val signal = Color(0xFFC5422E)
    val onCard = Color(0xFFE9EFF0)
    /**
     * Alpha byte 0x24 is about 14% opacity.
     */
    val dotOff = Color(0x24122426)

    val rMd = RoundedCornerShape(12.dp)

    /** Ease curve: cubic-bezier(.2,.8,.2,1). */
    val ease = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
}
