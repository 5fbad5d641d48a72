package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.Session

// Start screen of the new-game flow: a scrollable layout with the title bar,
// the player card, the place row, the rules card and the start button.
// While no pending session exists yet, one is begun and nothing is drawn.
@Composable
fun StartScreen(app: AppStore, nav: Nav) {
    // The "new" key must match the one passed to Pick, Place and RulesCard, so they all edit this
    // same pending session.
    val ss = app.sessionOrPending("new")
    // Keyed on Unit, so beginPending runs once while this branch stays in composition, not on
    // every recomposition. Nothing is drawn until a pending session exists.
    if (ss == null) { LaunchedEffect(Unit) { app.beginPending() }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(t("練習を始める"), null, null)
        Column(Modifier.padding(horizontal = 16.dp)) {
            Card {
                // Bottom gap only when chips follow, so an empty card has no trailing space.
                Row(Modifier.fillMaxWidth().padding(bottom = if (ss.playerIds.isEmpty()) 0.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("参加者"), color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    // The click modifier comes before the padding, so the padded area also takes
                    // taps.
                    Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Birch.green.copy(0.06f)).clickableNoRipple { nav.go(Screen.Pick("new")) }.padding(horizontal = 12.dp, vertical = 9.dp)) {
                        Text(t("＋ 参加者を追加"), color = Birch.green, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                }
                FlowRowChips(ss.playerIds.toList()) { id -> PlayerChip(id, app) }
            }
            Spacer(Modifier.height(12.dp))
            PlaceRow(ss, false) { nav.go(Screen.Place("new")) }
            Spacer(Modifier.height(12.dp))
            RulesCard(app, "new")
            Spacer(Modifier.height(16.dp))
            // Runs in this order: mark started, reset the back stack to home, then drop the
            // pending session and begin a fresh one, so the next visit finds an empty pending
            // session.
            PrimaryButton(t("練習を始める"), onClick = {
                app.markStarted(); nav.clearStack("home"); app.deletePendingSession(); app.beginPending()
            })
            Spacer(Modifier.height(16.dp))
        }
    }
}
