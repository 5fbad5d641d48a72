package app.telvilio.android.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.ui.t
import app.telvilio.core.Game

// Read / write helpers for the explicit state objects (MutableState / MutableIntState).
internal inline fun readInt(s: MutableIntState): Int = s.intValue
private inline fun isChecked(s: MutableState<Boolean>): Boolean = s.value
private inline fun setChecked(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun abandonGameAndToast(store: AppStore, game: Game) {
    store.abandonGame(game.id)
    store.showToast(t("試合を破棄しました"))
}

private fun openGame(nav: Nav, game: Game) {
    nav.go(Screen.Game(game.id))
}

@Composable
private fun FlowRowChips(items: List<String>, content: @Composable (String) -> Unit) {
    // 横 3 個固定の Column + Row チップ。足りない行は Spacer で埋める。
    val rows = items.chunked(3)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (row in rows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (item in row) {
                    // Equal weights give each cell the same width whatever its content.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        content(item)
                    }
                }
                // Weighted spacers fill the empty slots so a short last row keeps each chip at one
                // third of the width. For example, 7 items give rows of 3, 3 and 1, and the last
                // row gets 2 spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            // This gap follows every row, including the last. An empty list draws no rows and no
            // gaps.
            Spacer(Modifier.height(8.dp))
        }
    }
}
