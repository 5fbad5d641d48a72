/*
 * Builds the two screens of the new-game flow for a practice session. StartScreen gathers the
 * pending session's participants, place and rules, then calls startPending and opens NewGameScreen
 * for the session it returns. NewGameScreen shows the team draft from app.draftFor. Each edit
 * (mode, team count, reroll, tap, long-press drag, swapping who goes first) goes through app.store
 * and is followed by n++, because that counter is the state that recomposes the screen. Crew chips
 * call pickCrew, which either rewrites the session in place or closes it and starts a new one.
 * RulesCard and PlaceRow edit the rest of the session through app.mutate and navigation.
 */
package app.telvilio.android.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.android.ui.tc
import app.telvilio.android.ui.tn
import app.telvilio.core.liveGame
import app.telvilio.core.ratingTable
import app.telvilio.core.sessionById
import app.telvilio.core.player
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.telvilio.core.Game
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.graphics.Color
import app.telvilio.android.ui.Avatar
import androidx.compose.foundation.horizontalScroll
import app.telvilio.core.Group
import app.telvilio.core.Session
import app.telvilio.android.ui.Seg
import app.telvilio.android.ui.Segmented
import app.telvilio.core.DEFAULT_RULES
import app.telvilio.core.NEW_SESSION
import app.telvilio.android.ui.I18n
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.text.style.TextOverflow

/**
 * Team setup for session sid. An unknown sid sends the user back. If the app has a live game, from
 * any session, only a resume card is shown. Otherwise it shows the crew chips, the member list,
 * the team draft with its controls, and the start button.
 */
@Composable
fun NewGameScreen(app: AppStore, nav: Nav, sid: String) {
  val s = app.state
  val session = s.sessionById(sid)
  // Returning right after nav.back() keeps the code below from reading a null session.
  if (session == null) { nav.back(); return }
  val groupId = session.groupId
  // Keyed on groupId as well as sid, so after pickCrew drops the draft and changes the crew, the
  // next composition fetches a new draft instead of keeping the old one.
  val draft = remember(sid, groupId) { app.draftFor(sid) }
  var n by remember { mutableIntStateOf(0) }
  n // read so that edits to the draft recompose the screen
  // Only games of this session with status "done" count. With two finished games the title and
  // button read game 3.
  val gameNo = s.games.count { it.sessionId == sid && it.status == "done" } + 1
  // Players the draft marks as resting are left out of the roster, so they neither show in the
  // member card nor count toward canReroll.
  val roster = session.playerIds.filter { it !in draft.rest }
  // liveGame is read from the whole state, not filtered by sid, so a live game anywhere takes over
  // this screen.
  val live = s.liveGame()
  if (live != null) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
      TopBar(tc("試合", "title"))
      Column(Modifier.padding(horizontal = 16.dp)) {
        // Each team's player names are joined by the dot separator, and teams by the "vs"
        // separator. An id with no player gives an empty name. The card's two actions abandon the
        // game with a toast or open it.
        ResumeGameCard(t("入力中の試合があります"), live.teams.joinToString(t("　対　")) { it.playerIds.joinToString(t("・")) { id -> s.player(id)?.name ?: "" } },
          { abandonGameAndToast(app, live) }, { openGame(nav, live) })
      }
    }
    return
  }

  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    // If the store allows undoing the start, system back undoes it and replaces this screen with
    // Start. Otherwise it is a plain back. The top bar's back action below repeats the same
    // branch, so both exits behave alike.
    BackHandler(onBack = { if (app.store.canUnstart(sid)) { app.unstart(sid); nav.replace(Screen.Start) } else nav.back() })
    var endAsk by remember { mutableStateOf(false) }
    TopBar(t("{n}試合目のチーム", "n" to gameNo),
      { if (app.store.canUnstart(sid)) { app.unstart(sid); nav.replace(Screen.Start) } else nav.back() },
      { Text(t("{kind}を終了", "kind" to kindLc(session.kind)), color = Birch.green, fontWeight = FontWeight.Bold, modifier = Modifier.clickableNoRipple { endAsk = true }) })
    if (endAsk) {
      // The dialog flag is cleared before closing the session, and SessionView replaces this
      // screen, so back does not return to a closed session's setup.
      AlertDialog(onDismissRequest = { endAsk = false },
        confirmButton = { TextButton({ endAsk = false; app.mutate { x -> x.closeSession(sid) }; nav.replace(Screen.SessionView(sid)) }) { Text(t("はい")) } },
        dismissButton = { TextButton({ endAsk = false }) { Text(t("いいえ")) } },
        text = { Text(t("{kind}を終了しますか？", "kind" to kindLc(session.kind))) } )
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
      // Only groups with a crewId get a chip, and the chip row and its spacer appear only when at
      // least one such group exists.
      val crews = s.groups.filter { it.crewId != null }
      if (crews.isNotEmpty()) { CrewChips(crews, session.groupId) { g -> pickCrew(app, nav, session, g) }; Spacer(Modifier.height(12.dp)) }
      // メンバー
      Card {
        Text(roster.joinToString(t("・")) { s.player(it)?.name ?: "" }, color = Birch.ink, fontSize = 14.sp)
      }
      Spacer(Modifier.height(12.dp))
      // チーム
      Card {
        val modes = listOf("mix" to t("新しい組み合わせ"), "balance" to t("実力で均等"), "random" to t("ランダム"))
        // Rerolling needs more players than teams. With 5 players and 2 teams the mode select and
        // reroll button show. With 2 players and 2 teams they are hidden, because each player
        // fills a team.
        val canReroll = roster.size > session.nTeams
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Text(t("チーム"), color = Birch.ink, fontWeight = FontWeight.Black, fontSize = 15.sp, maxLines = 1)
          Row(Modifier.weight(1f).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End)) {
            if (canReroll) {
              // The label comes from session.how. An unknown value falls back to the first mode's
              // label. A pick stores the mode, rerolls the draft with it, then bumps n.
              SelectBox(modes.find { it.first == session.how }?.second ?: modes[0].second, modes, Modifier.weight(1f, fill = false)) { v -> app.store.setHow(sid, v); app.store.reroll(draft); n++ }
            }
            // Offers 2, 3 or 4 teams. The picked key is the number as a string and is parsed back
            // with toInt before the draft is rerolled.
            SelectBox(t("{n}チーム", "n" to session.nTeams), listOf(2, 3, 4).map { it.toString() to t("{n}チーム", "n" to it) }) { v -> app.store.setNTeams(sid, v.toInt()); app.store.reroll(draft); n++ }
            if (canReroll) {
              // The reroll button draws a new draft without changing mode or team count.
              Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Birch.green.copy(alpha = 0.06f)).clickableNoRipple { app.store.reroll(draft); n++ }
                .semantics { contentDescription = t("別の組み合わせ") }, contentAlignment = Alignment.Center) { RerollIcon() }
            }
          }
        }
        // The extra 2dp only appears with the reroll row layout, matching the controls shown
        // above.
        if (canReroll) Spacer(Modifier.height(2.dp))
        val tms = draft.teams
        // Team columns are drawn only when the draft has teams and none is empty. Otherwise the
        // guest hint below is shown instead. This also keeps the rating average below from
        // dividing by zero.
        if (tms != null && tms.none { it.isEmpty() }) {
          // pillBounds maps a player id to its team index and root bounds, and rowBounds maps a
          // team index to its column bounds. Both are plain maps filled by onGloballyPositioned,
          // so writing them does not trigger recomposition.
          val pillBounds = remember { mutableMapOf<String, Pair<Int, Rect>>() }
          val rowBounds = remember { mutableMapOf<Int, Rect>() }
          // dragPlayer is the id being dragged, or null. dragAt and dragStart are the current and
          // starting pointer positions in root coordinates. Their difference is the drawn offset
          // of the dragged pill.
          var dragPlayer by remember { mutableStateOf<String?>(null) }
          var dragAt by remember { mutableStateOf(Offset.Zero) }
          var dragStart by remember { mutableStateOf(Offset.Zero) }

          // Team index, player to insert before (null for the end) and the player whose edge to mark (true for its bottom edge)
          fun target(at: Offset): Triple<Int, String?, Pair<String, Boolean>?>? {
            // Bounds stay remembered for players no longer in the teams, so only current ones count.
            val pill = pillBounds.entries.firstOrNull { it.value.second.contains(at) && tms.getOrNull(it.value.first)?.contains(it.key) == true }
            // When over a pill, the drop goes before that player or before the next one, depending
            // on which half the pointer is in.
            if (pill != null) {
              val id = pill.key
              val (team, rect) = pill.value
              // Example: in column [a, b, c], the lower half of b gives insert-before c with b's
              // bottom edge marked. The lower half of c gives null (append to the end) with c's
              // bottom edge marked. The upper half of b gives insert-before b with its top edge
              // marked.
              val below = at.y > rect.center.y
              // A stale team index beyond the current team count yields no target.
              val col = tms.getOrNull(team) ?: return null
              val index = col.indexOf(id)
              return Triple(team, if (below) col.getOrNull(index + 1) else id, id to below)
            }
            // Outside every pill but inside a team column, the player goes to the end of that team
            // and no edge line is drawn.
            val row = rowBounds.entries.firstOrNull { it.value.contains(at) }
            if (row != null) return Triple(row.key, null, null)
            // Outside all columns there is no target, so onDragEnd leaves the draft unchanged.
            return null
          }

          // dragAt is state, so each drag step recomposes and recomputes drop. That moves the
          // insertion line as the pointer moves.
          val drop = if (dragPlayer != null) target(dragAt) else null
          Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            tms.forEachIndexed { ti, team ->
              Column(Modifier.weight(1f).onGloballyPositioned { rowBounds[ti] = it.boundsInRoot() }
                .clip(RoundedCornerShape(14.dp)).background(Birch.cardAlt).border(1.dp, Birch.line, RoundedCornerShape(14.dp)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(Birch.team(ti)))
                  Spacer(Modifier.width(6.dp))
                  Text(tn(draft.teamName(ti)), Modifier.weight(1f), color = Birch.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                  // Each rating is truncated with toInt, summed, then integer-divided by the team
                  // size. For ratings 1500.7 and 1620.2 that is (1500 + 1620) / 2 = 1560, shown as
                  // R1560.
                  Text("R" + team.sumOf { app.state.ratingTable().rating(it).toInt() } / team.size, color = Birch.muted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                team.forEachIndexed { pi, id ->
                  val mark = drop?.third?.takeIf { it.first == id }
                  // The modifier order matters. Bounds are recorded before the graphics layer,
                  // zIndex lifts the dragged pill above its neighbours, drawBehind paints the
                  // insertion line, and pointerInput is keyed on id and ti so the gesture handler
                  // restarts with the right values after a player changes team or position.
                  Row(Modifier.fillMaxWidth()
                    .onGloballyPositioned { pillBounds[id] = ti to it.boundsInRoot() }
                    .zIndex(if (dragPlayer == id) 1f else 0f)
                    .graphicsLayer {
                      if (dragPlayer == id) {
                        translationX = dragAt.x - dragStart.x
                        translationY = dragAt.y - dragStart.y
                        alpha = 0.85f
                      }
                    }
                    .drawBehind {
                      if (mark != null) {
                        // mark.second true means the line goes along the pill's bottom edge. False
                        // means the top edge.
                        val y = if (mark.second) size.height else 0f
                        drawLine(Birch.green, Offset(0f, y), Offset(size.width, y), 2.dp.toPx())
                      }
                    }
                    .pointerInput(id, ti) {
                      // A long press starts the drag. The local press offset is added to the
                      // pill's recorded top-left, giving a root position comparable with
                      // pillBounds and rowBounds. On release the target is computed before
                      // dragPlayer is cleared, and placePlayer receives the team index and
                      // insert-before id. A cancel just ends the drag.
                      detectDragGesturesAfterLongPress(
                        onDragStart = { o ->
                          val origin = (pillBounds[id]?.second?.topLeft ?: Offset.Zero) + o
                          dragPlayer = id
                          dragStart = origin
                          dragAt = origin
                        },
                        onDragEnd = {
                          val to = target(dragAt)
                          dragPlayer = null
                          if (to != null) { app.store.placePlayer(draft, id, to.first, to.second); n++ }
                        },
                        onDragCancel = { dragPlayer = null },
                        onDrag = { change, amount -> change.consume(); dragAt += amount },
                      )
                    }
                    .clickableNoRipple { app.store.movePlayer(draft, id, ti); n++ }
                    .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text((pi + 1).toString(), Modifier.width(16.dp), color = Birch.faint, fontSize = 12.sp)
                    Text(s.player(id)?.name ?: "", color = Birch.ink, fontSize = 14.sp)
                  }
                }
              }
            }
          }
          Spacer(Modifier.height(8.dp))
          // Swaps which team goes first in the draft, then bumps n so the change is drawn.
          Text(t("先攻を交代"), Modifier.clickableNoRipple { app.store.swapFirst(draft); n++ }, color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
        else Text(if (roster.isEmpty()) t("選ばずに始めると、ゲストで試合します") else t("足りない分はゲストで試合します"), color = Birch.faint, fontSize = 13.sp)
      }
      Spacer(Modifier.height(12.dp))
      // startGame turns the draft into a game, and its screen replaces this one, so back skips the
      // setup.
      PrimaryButton(t("{n}試合目を始める", "n" to gameNo)) { nav.replace(Screen.Game(app.startGame(draft).id)) }
      Spacer(Modifier.height(16.dp))
    }
  }
}

// Read / write helpers for the explicit state objects (MutableState / MutableIntState).
internal inline fun readInt(s: MutableIntState): Int = s.intValue
private inline fun isChecked(s: MutableState<Boolean>): Boolean = s.value
private inline fun setChecked(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Abandons the live game by id, then tells the user with a toast.
 */
private fun abandonGameAndToast(store: AppStore, game: Game) {
    store.abandonGame(game.id)
    store.showToast(t("試合を破棄しました"))
}

/**
 * Uses go rather than replace, so back from the game returns to this screen.
 */
private fun openGame(nav: Nav, game: Game) {
    nav.go(Screen.Game(game.id))
}

/**
 * Each item gets an equal weight, and short rows are padded with weighted spacers so items keep
 * one third of the width. With 7 items the rows hold 3, 3 and 1, and the last row gets two
 * spacers. Each row, the last included, is followed by an 8dp gap. An empty list draws nothing.
 */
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
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        content(item)
                    }
                }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Pill-shaped chip with an avatar (marked with a green dot when [isMe]) and an optional "×" remove mark. */
@Composable
private fun ChipItem(
    name: String,
    filled: Boolean,
    isMe: Boolean = false,
    removable: Boolean = false,
    onClick: () -> Unit,
) {
    // filled picks the card background and line border. Otherwise the chip is tinted green with a
    // stronger green border.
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
        // The marker is a 10dp white circle padded by 2dp around a green dot, pushed 2dp past the
        // avatar's bottom-right corner.
        if (isMe) {
            Box {
                Avatar(name, 24.dp)
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp).size(10.dp)
                        .clip(RoundedCornerShape(99.dp)).background(Color.White).padding(2.dp)
                        .clip(RoundedCornerShape(99.dp)).background(Birch.green),
                )
            }
        } else Avatar(name, 24.dp)
        Spacer(Modifier.width(6.dp))
        Text(
            name,
            modifier = if (removable) Modifier.weight(1f) else Modifier,
            color = Birch.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        if (removable) Text("\u00d7", color = Birch.faint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Chip for one participant of the pending session; tapping it takes them out again. */
@Composable
private fun PlayerChip(id: String, app: AppStore) {
    // Participant chips are always filled and removable. The current user's chip gets the dot, and
    // a tap removes the player from the pending session through dropPending.
    ChipItem(app.state.player(id)?.name ?: "", true, isMe = id == app.state.me, removable = true) { app.mutate { it.dropPending(id) } }
}

/** Horizontally scrolling row of crew chips; the chip matching the session's group is highlighted. */
@Composable
private fun CrewChips(
    groups: List<Group>,
    sessionGroupId: String?,
    onPick: (Group) -> Unit,
) {
    // Each crew chip is preceded by an 8dp spacer, and the row scrolls sideways when the chips
    // overflow.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(t("サークル"), color = Birch.muted, fontSize = 13.sp)
        groups.forEach { g ->
            val selected = g.id == sessionGroupId
            Spacer(Modifier.width(8.dp))
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selected) Birch.green else Birch.card)
                        .clickableNoRipple { onPick(g) }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Text(
                    g.name,
                    color = if (selected) Color.White else Birch.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The session's draft is dropped before either branch runs. With no games in the session, the
 * session is rewritten in place. With games, picking the current crew does nothing more, and
 * picking another crew closes this session, starts a new one with that crew's members, kind and
 * place, and replaces the screen with its setup.
 */
private fun pickCrew(
    store: AppStore,
    nav: Nav,
    session: Session,
    g: Group,
) {
    val changed = session.groupId != g.id
    store.dropDraft(session.id)
    val hasGames = store.state.games.any { it.sessionId == session.id }
    if (!hasGames) {
        // Picking the already attached crew detaches it again.
        store.mutate { st ->
            val i = st.state.sessions.indexOfFirst { it.id == session.id }
            if (i >= 0) {
                // A newly picked crew sets groupId, takes the crew's members as players and clears
                // the rest list. Picking the attached crew sets groupId to null but keeps the
                // current players and rest list.
                st.state.sessions[i] =
                    session.copy(
                        groupId = if (changed) g.id else null,
                        playerIds = (if (changed) g.memberIds else session.playerIds).toMutableList(),
                        rest = if (changed) mutableListOf() else session.rest.toMutableList(),
                    )
            }
        }
        return
    }
    if (!changed) return
    store.mutate { st -> st.closeSession(session.id) }
    val fresh = store.startSession(g.memberIds, session.kind, session.place, g.id)
    nav.replace(Screen.NewGame(fresh.id))
}

// Shows a session's rules and lets the player change them.
@Composable fun RulesCard(app: AppStore, sid: String) {
    // Reads either a real session or the pending one for sid. If neither exists, the card is not
    // drawn.
    val s = app.sessionOrPending(sid) ?: return
    val exhib = s.exhib
    val open = remember { mutableStateOf(false) }
    // A session without its own rules shows and edits DEFAULT_RULES values.
    val rr = s.rules ?: DEFAULT_RULES
    // The summary joins the goal, the miss rule and the turn rule with the dot separator. Zero
    // misses or zero turns show the "none" wording. An exhibition session appends a note that
    // results are not counted.
    val summary = listOf(
        t("{n}点", "n" to rr.goal),
        if (rr.misses > 0) t("{n}ミス失格", "n" to rr.misses) else t("失格なし"),
        if (rr.turns > 0) t("{n}ターン", "n" to rr.turns) else t("ターン制限なし"),
    ).joinToString(t("・")) + (if (exhib) t("・成績に反映しない") else "")
    Card {
        // Tapping anywhere on the header row toggles the editor. The open flag lives only in this
        // composition.
        Row(modifier = Modifier.fillMaxWidth().clickableNoRipple { open.value = !open.value }, verticalAlignment = Alignment.CenterVertically) {
            Text(t("ルール"), color = Birch.ink, fontWeight = FontWeight.Black, fontSize = 15.sp)
            Spacer(Modifier.width(10.dp))
            Text(summary, modifier = Modifier.weight(1f), color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(if (open.value) t("閉じる") else t("変更"), color = Birch.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        if (open.value) {
            // Each triple holds a label, its options as (value, label) pairs, and the current
            // value with its setter. Zero in turns or misses means no limit. Segmented matches
            // options by the value's string form, and the picked string is parsed back with toInt
            // before setRule.
            listOf(
                Triple(
                    "ターン制限", listOf(0 to "なし", 10 to "10", 12 to "12", 15 to "15", 20 to "20"),
                    rr.turns to { n: Int -> app.mutate { it.setRule(sid, turns = n) } },
                ),
                Triple(
                    "上がり", listOf(50 to "50点", 40 to "40点", 30 to "30点"),
                    rr.goal to { n: Int -> app.mutate { it.setRule(sid, goal = n) } },
                ),
                Triple(
                    "失格", listOf(3 to "3ミス", 0 to "なし"),
                    rr.misses to { n: Int -> app.mutate { it.setRule(sid, misses = n) } },
                ),
            ).forEach { (label, ops, binding) ->
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // tc translates the label in the "rule" context.
                    Text(tc(label, "rule"), modifier = Modifier.width(76.dp), color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Segmented(ops.map { Seg(it.first.toString(), t(it.second)) }, binding.first.toString(), { binding.second(it.toInt()) }, fill = true)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t("成績"), modifier = Modifier.width(76.dp), color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The segment is inverted against exhib: "on" (count results) is selected when
                // exhib is false, and choosing "off" stores exhib true.
                Segmented(listOf(Seg("on", t("反映する")), Seg("off", t("反映しない"))), if (exhib) "off" else "on", { v -> app.mutate { it.setExhib(sid, v == "off") } })
            }
            Spacer(Modifier.height(12.dp))
            // The reset value is goal / 2 with integer division, so a goal of 50 gives 25 and 30
            // gives 15. The turn sentence appears only when turns is above zero. The last sentence
            // appears only for a started session, not the pending one.
            Text(
                (if (exhib) t("この試合はレーティング・勝率・ランキングに入りません。") else "") +
                    t("超えたら{n}点に戻る。", "n" to rr.goal / 2) +
                    (if (rr.turns > 0) t("{n}ターンで決着しなければ最多得点の勝ち（同点は延長）。", "n" to rr.turns) else "") +
                    (if (sid != NEW_SESSION) t("この練習の次の試合から使います。") else ""),
                color = Birch.faint, fontSize = 12.5.sp, lineHeight = 19.sp,
            )
        }
    }
}

// Place row shown in the game setup; the kind is appended unless withKind is false.
@Composable fun PlaceRow(ss: Session, withKind: Boolean = true, onTap: () -> Unit) {
    // Zero card padding with the padding moved inside the clickable row makes the whole card area
    // tappable.
    Card(padding = 0.dp) {
        Row(
            Modifier.fillMaxWidth().clickableNoRipple(onTap).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t("場所"), color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(10.dp))
            // An empty place shows the unset placeholder. With withKind the separator and the
            // translated kind follow, so "Hall" becomes "Hall・<kind>".
            val label = ss.place.ifEmpty { t("未設定") } + (if (withKind) t("・") + t(ss.kind) else "")
            // The faint colour keys off the raw place, not label, so it marks exactly the placeholder
            // case.
            Text(label, color = if (ss.place.isEmpty()) Birch.faint else Birch.muted,
                fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            Text(t("変更"), color = Birch.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Lower-cases the translated kind label unless the UI language is Japanese or German.
private fun kindLc(k: String): String =
    if (I18n.isJa || I18n.code == "de") t(k) else t(k).lowercase()

// Start screen of the new-game flow: a scrollable layout with the title bar,
// the player card, the place row, the rules card and the start button.
// While no pending session exists yet, one is begun and nothing is drawn.
@Composable
fun StartScreen(app: AppStore, nav: Nav) {
    val ss = app.sessionOrPending(NEW_SESSION)
    // With no pending session, the effect keyed on Unit calls beginPending once and nothing is
    // drawn. The state change then recomposes this screen with the new session.
    if (ss == null) { LaunchedEffect(Unit) { app.beginPending() }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(t("練習を始める"), null, null)
        Column(Modifier.padding(horizontal = 16.dp)) {
            Card {
                // The gap under the header is only kept when there are chips below it.
                Row(Modifier.fillMaxWidth().padding(bottom = if (ss.playerIds.isEmpty()) 0.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("参加者"), color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    // Opens the player picker for the pending session.
                    Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Birch.green.copy(0.06f)).clickableNoRipple { nav.go(Screen.Pick(NEW_SESSION)) }.padding(horizontal = 12.dp, vertical = 9.dp)) {
                        Text(t("＋ 参加者を追加"), color = Birch.green, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                }
                FlowRowChips(ss.playerIds.toList()) { id -> PlayerChip(id, app) }
            }
            Spacer(Modifier.height(12.dp))
            // withKind is false because the pending session's kind is not shown here.
            PlaceRow(ss, false) { nav.go(Screen.Place(NEW_SESSION)) }
            Spacer(Modifier.height(12.dp))
            RulesCard(app, NEW_SESSION)
            Spacer(Modifier.height(16.dp))
            // Runs in this order: start the pending session and open its team setup, reset the
            // back stack to home, then begin a fresh pending session, so the next visit finds an
            // empty pending session.
            PrimaryButton(t("練習を始める"), onClick = {
                startNewGame(nav, app); nav.clearStack("home"); app.beginPending(fresh = true)
            })
            Spacer(Modifier.height(16.dp))
        }
    }
}

// Path data is on a 24-unit grid and scaled to the canvas width.
@Composable
private fun RerollIcon() {
    // The four path strings are parsed into Path objects once and reused on every redraw.
    val lucide = remember {
        listOf(
            "M20 11a8 8 0 0 0-14.3-4.9L4 8",
            "M4 3v5h5",
            "M4 13a8 8 0 0 0 14.3 4.9L20 16",
            "M20 21v-5h-5"
        ).map { PathParser().parsePathString(it).toPath() }
    }
    Canvas(Modifier.size(18.dp)) {
        // k maps the 24-unit grid onto the canvas. On an 18dp canvas at density 2 (36px), k is
        // 1.5. The 2.2 stroke width is scaled too, drawing at 3.3px.
        val k = size.width / 24f
        withTransform({ scale(k, k, pivot = Offset.Zero) }) {
            for (p in lucide) {
                drawPath(p, Birch.muted, style = Stroke(2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

// Starts the pending game and replaces the current screen with its setup.
private fun startNewGame(nav: Nav, store: AppStore) {
    // startPending returns the started session, and its team setup replaces the current screen.
    nav.replace(Screen.NewGame(store.startPending().id))
}

// Dropdown selector: a clickable row showing the current value, with a menu listing the options.
@Composable
private fun SelectBox(
    s: String,
    opts: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    onPick: (s: String) -> Unit
) {
    // The menu opens on a tap of the row and closes on dismiss or on any pick.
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
            // weight with fill = false lets the label shrink and ellipsize when space is short,
            // without stretching when it is not.
            Text(
                s,
                modifier = Modifier.weight(1f, fill = false),
                color = Birch.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(6.dp))
            Text("⌄", color = Birch.muted, fontSize = 12.sp)
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each option shows its label. A pick closes the menu first, then passes the option's
            // key, not its label, to onPick.
            opts.forEach { (k, l) ->
                DropdownMenuItem(
                    text = { Text(l) },
                    onClick = { expanded = false; onPick(k) }
                )
            }
        }
    }
}
