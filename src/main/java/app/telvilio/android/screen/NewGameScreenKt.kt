package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.clickableNoRipple

// Dropdown selector: a clickable row showing the current value, with a menu listing the options.
@Composable
private fun SelectBox(
    s: String,
    opts: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    onPick: (s: String) -> Unit
) {
    // Only opened by tapping the row, closed by a pick or dismissal.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Birch.green.copy(alpha = 0.06f))
                .clickableNoRipple { expanded = true }
                .padding(start = 12.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // s is shown as passed, not looked up in opts. Weight 1 with one ellipsized line keeps
            // the arrow visible for long values.
            Text(
                "${s}",
                modifier = Modifier.weight(1f),
                color = Birch.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(6.dp))
            Text("⌄", color = Birch.muted, fontSize = 12.sp)
        }

        // Inside the Box, the menu is positioned relative to the row.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each pair is read as key then label: the label is what the menu shows, and the key
            // is what onPick receives.
            opts.forEach { (k, l) ->
                DropdownMenuItem(
                    text = { Text(l) },
                    onClick = { expanded = false; onPick(k) }
                )
            }
        }
    }
}
