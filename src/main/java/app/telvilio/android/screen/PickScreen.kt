/*
 * A Compose screen for choosing who plays in the session named by sid. It seeds a snapshot list of
 * selected ids from the session's current players and shows players in name-filtered sections in a
 * fixed priority order. Tapping a row toggles its id in that list, but players busy in another
 * match are dimmed and cannot be picked. The bottom button writes the list back through
 * app.mutate. A typed guest name is added first, so it is not lost.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.NEW_SESSION
import app.telvilio.core.Player
import app.telvilio.core.busyElsewhere
import app.telvilio.core.player

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PickScreen(app: AppStore, nav: Nav, sid: String) {
    // With no session for sid, the screen navigates back and returns without drawing anything.
    val session = app.sessionOrPending(sid) ?: run { nav.back(); return }
    val state = app.state
    // sid = "new" のときは draft を持たない
    val draft = remember(sid) { if (sid == NEW_SESSION) null else app.draftFor(sid) }
    // 別の試合にいる人は参加できない
    val busy = if (sid == NEW_SESSION) emptySet() else state.busyElsewhere()
    // 現在の参加者（別試合を除く）を選択済みで開く
    val sel = remember(sid) {
        // Leaves out ids in draft.rest and anyone busy elsewhere. Because this is keyed on sid, it
        // is built once per session, and later taps change the list in place.
        val cur = session.playerIds.filter { (draft == null || !draft.rest.contains(it)) && it !in busy }
        mutableStateListOf(*cur.toTypedArray())
    }
    val search = remember { mutableStateOf("") }
    val guest = remember { mutableStateOf("") }
    // This set is rebuilt on every recomposition and shared by all addSec calls, so a player
    // appears only in the first section that lists them. For example, someone in today's session
    // who is also in a crew shows only under today's participants.
    val seen = mutableSetOf<String>()
    fun addSec(out: MutableList<Pair<String, List<Player>>>, title: String, ps: List<Player?>) {
        // Dedup happens before the search filter, so a player hidden by the query in an earlier
        // section also stays out of later sections.
        var list = ps.filterNotNull().filter { seen.add(it.id) }
        // The query is trimmed and lowercased: " Ko " becomes "ko" and matches "Kota".
        val ql = search.value.trim().lowercase()
        if (ql.isNotEmpty()) list = list.filter { it.name.lowercase().contains(ql) }
        // Sections left empty after filtering are dropped.
        if (list.isNotEmpty()) out.add(title to list)
    }
    val cur = session.playerIds.map { state.player(it) }
    // Only groups with a crewId become sections, one each, in state.groups order.
    val crews = state.groups.filter { it.crewId != null }
    // Guests are kept out of the friends and others sections, but they can still appear under
    // today's participants or a crew.
    val pool = state.players.filter { !it.guest }
    val secs = mutableListOf<Pair<String, List<Player>>>()
    addSec(secs, t("今日の参加者"), cur)
    for (cg in crews) addSec(secs, cg.name, cg.memberIds.map { state.player(it) })
    addSec(secs, t("フレンド"), pool.filter { app.isFriend(it.id) })
    addSec(secs, t("ほかの選手"), pool)

    // キーボード表示中は決定ボタンを出さない
    val kb = WindowInsets.isImeVisible
    // With three players selected, the label is the {n} template with n = 3. With none selected,
    // it is the plain label.
    val action = if (sel.isEmpty()) t("決定") else t("{n}人で決定", "n" to sel.size)
    val fullSize = Modifier.fillMaxSize()
    Box(fullSize) {
        Column(fullSize.verticalScroll(rememberScrollState())) {
            TopBar(t("参加者を追加"), onBack = { nav.back() })
            Column(Modifier.padding(horizontal = 16.dp)) {
                Field(search.value, t("名前でさがす"), { search.value = it })
                Spacer(Modifier.height(12.dp))
                for ((title, ps) in secs) {
                    Card {
                        CardTitle(title)
                        ps.forEachIndexed { i, p ->
                            // 別試合にいる人はグレーアウトし選べない
                            val isBusy = p.id in busy
                            // This also requires the player not to be busy, so a busy row never
                            // shows a check mark.
                            val on = p.id in sel && !isBusy
                            // The row click adds or removes the id in sel. Busy rows ignore taps
                            // and are drawn at 45% opacity.
                            Row(modifier = Modifier.fillMaxWidth().clickableNoRipple { if (!isBusy) { if (on) sel.remove(p.id) else sel.add(p.id) } }.padding(vertical = 9.dp).alpha(if (isBusy) 0.45f else 1f), verticalAlignment = Alignment.CenterVertically) {
                                Avatar(p, 34.dp)
                                Spacer(Modifier.width(12.dp))
                                Text(p.name, Modifier.weight(1f), color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                if (isBusy) Text(t("試合中"), color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                else Box(Modifier.size(24.dp).clip(CircleShape).background(if (on) Birch.green else Color.Transparent).border(1.5.dp, if (on) Birch.green else Birch.line, CircleShape), contentAlignment = Alignment.Center) {
                                    if (on) Text("✓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
                                }
                            }
                            // Draws a divider between rows but not after the last one.
                            if (i < ps.size - 1) Box(Modifier.fillMaxWidth().height(1.dp).background(Birch.line))
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Card {
                    CardTitle(t("新しい人"))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { Field(guest.value, t("名前（なくてもよい）"), { guest.value = it }) }
                        Spacer(Modifier.width(8.dp))
                        GhostButton(t("追加"), onClick = { addGuest(app, sel, sid, guest) }, compact = true)
                    }
                }
                // Leaves room so the overlaid confirm bar does not cover the new-person card at
                // the end of the scroll.
                Spacer(Modifier.height(96.dp))
            }
        }
        // The bar sits over the scrolling column and is hidden while the keyboard is shown.
        if (!kb) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Birch.cream).padding(horizontal = 16.dp, vertical = 10.dp)) {
            // Order matters here: a pending guest is added to sel before sel is copied. Without a
            // draft, the ids go to setPendingPlayers; otherwise they go to setPlaying with the
            // draft. Then the screen closes.
            PrimaryButton(action, onClick = {
                if (guest.value.isNotBlank()) addGuest(app, sel, sid, guest)
                app.mutate { if (draft == null) it.setPendingPlayers(sel.toList()) else it.setPlaying(draft, sel.toList()) }
                nav.back()
            })
         }
    }
}

private fun addGuest(store: AppStore, sel: SnapshotStateList<String>, sid: String, guest: MutableState<String>) {
    var newId = ""
    store.mutate {
        val nm = guest.value.trim()
        // A non-empty name reuses the first non-guest player with exactly that name
        // (case-sensitive) and otherwise calls newPlayer(nm). A blank name calls newPlayer(null,
        // true).
        val made = if (nm.isNotEmpty()) (it.state.players.firstOrNull { p -> !p.guest && p.name == nm } ?: it.newPlayer(nm)) else it.newPlayer(null, true)
        it.addToSession(sid, made.id); newId = made.id
    }
    // Only the add is guarded, and the check stops a reused, already selected player from being
    // added twice. Clearing the field runs every time.
    if (newId !in sel) sel.add(newId); guest.value = ""
}
