/*
 * Shared Compose building blocks for screens: a click modifier without press feedback, a top bar
 * with an optional back control and a trailing slot, pill-shaped primary and ghost buttons, and
 * number-to-text formatters. All three composables route taps through clickableNoRipple, so none
 * shows a ripple, and their colors come from the Birch theme values.
 */
package app.telvilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.theme.Birch

/**
 * composed lets remember run per element, so each modified element keeps one interaction source
 * across recompositions; indication = null removes the ripple.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit) = composed {
    val src = remember { MutableInteractionSource() }
    this.clickable(interactionSource = src, indication = null, onClick = onClick)
}

@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    right: (@Composable () -> Unit)? = null
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back control appears only when onBack is given; otherwise an 8dp spacer keeps the
        // title roughly where it would sit after the padded glyph.
        if (onBack != null) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .clickableNoRipple(onBack)
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("‹", color = Birch.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(2.dp))
        } else {
            Spacer(Modifier.width(8.dp))
        }
        Text(title, color = Birch.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
        // The weighted spacer takes all leftover width, pushing the right slot to the end edge.
        Spacer(Modifier.weight(1f))
        right?.invoke()
    }
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(999.dp)
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (enabled) Birch.green else Birch.line)
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) Color.White else Birch.faint, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = false, compact: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(999.dp)
    Box(
        modifier
            .clip(shape)
            .background(Birch.card)
            .then(if (enabled) Modifier.border(1.dp, Birch.line, shape) else Modifier)
            .clickableNoRipple(onClick)
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 8.dp else 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Birch.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Formats a number rounded to one decimal place, always showing the decimal. */
fun f1(v: Double): String {
    // kotlin.math.round rounds ties to even, so 0.25 becomes 2.5, then 2, then 0.2.
    val r = (kotlin.math.round(v * 10.0) / 10.0)
    // Whole values go through Long, so 1e7 prints "10000000.0" rather than Double's "1.0E7", and
    // -0.0 prints "0.0".
    return if (r == r.toLong().toDouble()) "${r.toLong()}.0" else "$r"
}

/**
 * Locale.US keeps the dot separator on any device locale, so 2.5 gives "2.50".
 */
fun f2(v: Double): String =
    String.format(java.util.Locale.US, "%.2f", v)

/**
 * Ties round to even, so 12.5 gives "12%" and 13.5 gives "14%"; the input is not scaled by 100.
 */
fun pctStr(v: Double): String = "${kotlin.math.round(v).toInt()}%"
