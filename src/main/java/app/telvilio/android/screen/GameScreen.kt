/*
 * Renders one game for input or spectating and derives everything it shows from the store snapshot
 * on each composition. A missing game pops the screen and a finished one is replaced by its
 * result. Otherwise the board comes from one of two sources: for a spectated game, a live game
 * fetched through app.call and turned into a watch view; for every other game, or before that
 * fetch succeeds, the local engine replay and rules. Both sources are mapped into TeamLine rows.
 * The keypad and undo go straight to AppStore, and the share sheet and the abandon dialog each
 * hang on their own remembered flag.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.LiveBadge
import app.telvilio.android.ui.LiveShareSheet
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.Pill
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.android.ui.tc
import app.telvilio.android.ui.tn
import app.telvilio.core.LiveGame
import app.telvilio.core.crewForGame
import app.telvilio.core.nextPlayer
import app.telvilio.core.player
import app.telvilio.core.replay
import app.telvilio.core.rulesOf
import app.telvilio.core.teamLabel
import app.telvilio.core.watchView

/** One team as the board shows it. */
private class TeamLine(val name: String, val score: Int, val misses: Int, val out: Boolean)

/** 試合の入力。スコアと判定はエンジン（replay / rulesOf）のまま出し、投球は AppStore へ渡す。 */
@Composable
fun GameScreen(app: AppStore, nav: Nav, gid: String) {
    /**
     * Every value below is derived from this snapshot, so nothing here keeps game data of its own.
     */
    val s = app.state
    // A game that is gone (abandoned here or elsewhere) pops the screen.
    val g = s.games.firstOrNull { it.id == gid } ?: run { nav.back(); return }
    // The engine ended the game: its result replaces this screen, so back skips the finished game.
    if (g.status == "done") { LaunchedEffect(gid) { nav.replace(Screen.Result(gid)) }; return }

    // A spectated game shows the live game's own watch view once it is loaded, refreshed on every
    // store change; until then the local copy stands in.
    var watched by remember(gid) { mutableStateOf<LiveGame?>(null) }
    /**
     * Keyed on app.tick as well as gid, so the fetch restarts whenever tick changes; a failed
     * result gives null from getOrNull and leaves the last loaded game in place.
     */
    if (g.watch) LaunchedEffect(gid, app.tick) { app.call({ getLive(gid) }) { r -> r.getOrNull()?.let { watched = it } } }
    /**
     * w is null for a local game and for a spectated one whose first fetch has not yet succeeded;
     * each field below then falls back to the local replay.
     */
    val w = if (g.watch) watched?.watchView() else null

    /**
     * The replay is computed even for spectated games, since the fallback lines, the next player
     * and every keypad throw read st.
     */
    val st = replay(g)
    /**
     * r is only used for the miss limit when no watch view is present.
     */
    val r = rulesOf(g)
    /**
     * A watch-view team with an empty name is labelled by its players, e.g. players A and B give
     * "A・B"; local teams index st.scores, st.misses and st.out by the same position as g.teams.
     */
    val lines = w?.teams?.map { TeamLine(it.name.ifEmpty { it.players.joinToString("・") }, it.score, it.misses, it.out) }
        ?: g.teams.indices.map { TeamLine(tn(s.teamLabel(g, it)), st.scores[it], st.misses[it], st.out[it]) }
    /**
     * cur is a team index; TeamRow tints the line where i == cur.
     */
    val cur = w?.cur ?: st.cur
    val maxMiss = w?.maxMiss ?: r.misses
    /**
     * For a watched game the watch view's value is used even when it is null; locally it is the
     * name of nextPlayer(g, st.cur), and null when the store has no such player, which hides the
     * turn text.
     */
    val next = if (w != null) w.next else s.player(nextPlayer(g, st.cur))?.name
    /**
     * Only decides whether the live badge is drawn.
     */
    val live = app.isLive(g)

    /**
     * Once a join link exists it stays cached in url, so reopening the sheet does not request a
     * new one.
     */
    var share by remember { mutableStateOf(false) }
    /**
     * null until goLive gets a live game with a join token.
     */
    var url by remember { mutableStateOf<String?>(null) }
    /**
     * Drives the sheet's error state; cleared at the start of each attempt.
     */
    var failed by remember { mutableStateOf(false) }
    /**
     * Called on the first tap on share and again from the sheet's retry, so it resets failed
     * before each request.
     */
    fun goLive() {
        failed = false
        app.shareGame(gid, s.crewForGame(g)) { lg ->
            val tok = lg?.joinToken
            // The link needs both the live game and its joinToken; it is built from lg.id and that
            // token, and anything else marks the attempt failed.
            if (lg != null && tok != null) url = app.api?.liveJoinUrl(lg.id, tok) else failed = true
        }
    }
    /**
     * Opens the abandon confirmation dialog below.
     */
    var ask by remember { mutableStateOf(false) }

    /**
     * Top bar, then a body that takes the remaining height and scrolls, then the keypad fixed at
     * the bottom.
     */
    Column(Modifier.fillMaxSize()) {
        TopBar(tc("試合", "title"), { nav.back() }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (live) LiveBadge()
                if (!g.watch) {
                    Spacer(Modifier.width(12.dp))
                    // Sharing is offered only for games this device plays, not for spectated ones.
                    Text(t("試合を共有"), color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                        modifier = Modifier.clickableNoRipple { share = true; if (url == null) goLive() })
                }
            }
        }
        // weight(1f) gives the body whatever height the top bar and keypad leave, and it scrolls
        // inside that.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // A null hub counts as not asking, so the consent card is hidden; each answer goes to
            // app.consent for this game.
            if (app.hub?.consentAsk(gid) == true) {
                Card {
                    Text(t("この試合をあなたの記録に残しますか？"), color = Birch.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PrimaryButton(t("はい"), Modifier.weight(1f)) { app.consent(gid, true) }
                        GhostButton(t("いいえ"), Modifier.weight(1f)) { app.consent(gid, false) }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            Card(padding = 8.dp) {
                // i also picks the team colour in TeamRow.
                lines.forEachIndexed { i, l -> TeamRow(i, l, maxMiss, i == cur) }
            }
            // The turn text is hidden whenever no next player name is known.
            if (next != null) {
                Spacer(Modifier.height(10.dp))
                MetaText(t("{name}の番", "name" to next))
            }
        }
        // Spectators only watch: no input.
        if (!g.watch) {
            // 1..12 chunked by 4 gives three rows of keys: 1–4, 5–8 and 9–12.
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                (1..12).chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A number key commits its points with miss and foul both false,
                        // attributed to nextPlayer from the local replay.
                        row.forEach { p -> Key("$p", Modifier.weight(1f)) { app.commitThrow(gid, p, false, false, null, nextPlayer(g, st.cur)) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Miss and foul send null points with exactly one of the two flags set.
                    Key(t("ミス"), Modifier.weight(1f), Birch.signal) { app.commitThrow(gid, null, true, false, null, nextPlayer(g, st.cur)) }
                    Key(t("ファウル"), Modifier.weight(1f), Birch.signal) { app.commitThrow(gid, null, false, true, null, nextPlayer(g, st.cur)) }
                    // Undo is disabled while the game has no throws.
                    Key(t("取り消し"), Modifier.weight(1f), Birch.muted, enabled = g.throws.isNotEmpty()) { app.undoThrow(gid) }
                }
                // Abandoning is never done here directly; the tap only opens the confirmation
                // dialog.
                Text(t("試合を破棄"), color = Birch.faint, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterHorizontally).clickableNoRipple { ask = true }.padding(6.dp))
            }
        }
    }
    /**
     * Confirming closes the dialog, abandons the game, shows a toast and goes back; dismissing
     * only closes it.
     */
    if (ask) AlertDialog(onDismissRequest = { ask = false },
        text = { Text(t("この試合を破棄しますか？")) },
        confirmButton = { TextButton(onClick = { ask = false; app.abandonGame(gid); app.showToast(t("試合を破棄しました")); nav.back() }) { Text(t("破棄する")) } },
        dismissButton = { TextButton(onClick = { ask = false }) { Text(t("やめる")) } })
    /**
     * The sheet gets the cached url and the failure flag, retries through goLive and closes by
     * clearing share.
     */
    if (share) LiveShareSheet(url, failed, { goLive() }) { share = false }
}

// チーム1行: 色、名前、ミス数（失格なら印）、得点。投げる番のチームは淡く塗る。
@Composable
private fun TeamRow(i: Int, l: TeamLine, maxMiss: Int, turn: Boolean) {
    // Merged, so the row reads (and is found) as one: name, misses and score together.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (turn) Birch.tint else Color.Transparent)
            .semantics(mergeDescendants = true) {}.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colour swatch for team i.
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(Birch.team(i)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Long names are cut to one line so every row keeps the same height.
            Text(l.name, color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without an elimination rule the misses have no limit to show.
                Text(t("ミス {n}", "n" to l.misses) + if (maxMiss > 0) "/$maxMiss" else "",
                    color = if (l.misses > 0) Birch.signal else Birch.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Shown only when the team is out.
                if (l.out) { Spacer(Modifier.width(8.dp)); Pill(t("失格"), Birch.signal) }
            }
        }
        // An eliminated team's score is drawn in the faint colour.
        Text("${l.score}", color = if (l.out) Birch.faint else Birch.ink, style = Num.big(34))
    }
}

// 入力キー。無効のときは押せない。
@Composable
private fun Key(text: String, modifier: Modifier = Modifier, color: Color = Birch.ink, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(14.dp)).background(Birch.card)
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the given color is ignored and the text uses Birch.line.
        Text(text, color = if (enabled) color else Birch.line, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}
