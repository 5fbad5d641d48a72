/*
 * Shows a game's note as body text in the theme's ink colour.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.telvilio.android.theme.Birch
import app.telvilio.core.Game

@Composable
fun ColumnScope.ResultNote(game: Game) {
    // A null note renders as an empty Text, not as nothing.
    Text(
        text = game.note ?: "",
        color = Birch.ink,
        fontSize = 14.sp,
    )
}
