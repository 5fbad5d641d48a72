/*
 * Draws a collapsible score sheet header. The header shows a title, the game's throw count and a
 * chevron. Tapping the header flips the caller's sheetOpen state, and the grid built from
 * scoreSheet(game) is composed only while that state is true.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.AppState
import app.telvilio.core.Game
import app.telvilio.core.scoreSheet

@Composable
fun ColumnScope.ScoreSheetSection(appState: AppState, game: Game, sheetOpen: MutableState<Boolean>) {
    // The whole row is the tap target and has no ripple. Each tap inverts sheetOpen.
    Row(
        modifier = Modifier.fillMaxWidth().clickableNoRipple { sheetOpen.value = !sheetOpen.value },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = t("スコアシート"),
            color = Birch.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
        )
        // The weighted spacer takes all free width, so the count and chevron sit at the right end.
        Spacer(Modifier.weight(1f))
        // Fills {n} with the number of throws, for example 12 throws gives "12投".
        Text(
            text = t("{n}投", "n" to game.throws.size),
            color = Birch.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(6.dp))
        // Shows an up chevron while open and a down chevron while closed.
        Text(text = if (sheetOpen.value) "\u2303" else "\u2304", color = Birch.muted, fontSize = 14.sp)
    }
    // scoreSheet(game) runs only while the sheet is expanded.
    if (sheetOpen.value) {
        Spacer(Modifier.height(12.dp))
        ScoreSheetGrid(appState, scoreSheet(game))
    }
}
