package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.clickableNoRipple

/** Pill-shaped chip with an avatar (marked with a green dot when [isMe]) and an optional "×" remove mark. */
@Composable
private fun ChipItem(
    name: String,
    filled: Boolean,
    isMe: Boolean = false,
    removable: Boolean = false,
    onClick: () -> Unit,
) {
    // Clipping before the background and click makes both follow the pill, and padding after the
    // click keeps the padding tappable; 999dp clamps to fully round ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(999.dp))
            .background(if (filled) Birch.card else Birch.green.copy(alpha = 0.1f))
            .border(1.dp, if (filled) Birch.line else Birch.green.copy(alpha = 0.4f), RoundedCornerShape(999.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isMe) {
            Box {
                Avatar(name, 24.dp)
                // A 10dp white circle padded 2dp and clipped again leaves a 6dp green dot in a 2dp
                // white ring; the offset pushes it past the avatar's corner.
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp).size(10.dp)
                        .clip(RoundedCornerShape(99.dp)).background(Color.White).padding(2.dp)
                        .clip(RoundedCornerShape(99.dp)).background(Birch.green),
                )
            }
        } else Avatar(name, 24.dp)
        Spacer(Modifier.width(6.dp))
        // The weight applies only when removable, so the name fills the spare width and pushes the
        // "×" to the far end.
        Text(
            name,
            modifier = if (removable) Modifier.weight(1f) else Modifier,
            color = Birch.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        if (removable) Text("\u00d7", color = Birch.faint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
