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

@Composable
fun NewGameScreen(app: AppStore, nav: Nav, sid: String) {
  val s = app.state
  val session = sessionById(s, sid)
  // If the session no longer exists, the screen navigates back and draws nothing.
  if (session == null) { nav.back(); return }
  val groupId = session.groupId
  // Keyed on both sid and groupId, so picking another crew changes groupId and fetches a fresh
  // draft instead of keeping the old one.
  val draft = remember(sid, groupId) { app.draftFor(sid) }
  // Draft edits are not observed by Compose, so every call that changes the draft must be followed
  // by n++ or the screen keeps showing the old teams.
  var n by remember { mutableIntStateOf(0) }
  n // read so that edits to the draft recompose the screen
  // This is the number of the next game. With 2 finished games in this session it reads 3.
  val dup = s.games.count { it.sessionId == sid && it.status == "done" } + 1
  // Players resting in the draft are left out of the roster.
  val roster = session.playerIds.filter { it !in draft.rest }
  val live = liveGame(s)
  // While a game is live, only the resume card is shown, and the team editor is never built.
  if (live != null) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
      TopBar(tc("試合", "title"))
      Column(Modifier.padding(horizontal = 16.dp)) {
        SessionCardLike(t("入力中の試合があります"), live.teams.joinToString(t("　対　")) { it.playerIds.joinToString(t("・")) { id -> s.player(id)?.name ?: "" } },
          { app.resume(live) }, { nav.open(live) })
      }
    }
    return
  }

  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    // System back matches the top-bar back. It undoes the start and goes to Start when allowed,
    // otherwise it just pops.
    BackHandler(onBack = { if (app.store.canUnstart(sid)) { app.unstart(sid); nav.replace(Screen.Start) } else nav.back() })
    var endAsk by remember { mutableStateOf(false) }
    TopBar(t("{n}試合目のチーム", "n" to dup),
      { if (app.store.canUnstart(sid)) { app.unstart(sid); nav.replace(Screen.Start) } else nav.back() },
      { Text(t("{kind}を終了", "kind" to kindLc(session.kind)), color = Birch.green, fontWeight = FontWeight.Bold, modifier = Modifier.clickableNoRipple { endAsk = true }) })
    if (endAsk) {
      AlertDialog(onDismissRequest = { endAsk = false },
        confirmButton = { TextButton({ endAsk = false; app.mutate { x -> x.closeSession(sid) }; nav.replace(Screen.SessionView(sid)) }) { Text(t("はい")) } },
        dismissButton = { TextButton({ endAsk = false }) { Text(t("いいえ")) } },
        text = { Text(t("{kind}を終了しますか？", "kind" to kindLc(session.kind))) } )
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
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
        // The mode picker and reroll button appear only when there are more players than teams,
        // for example 4 players in 3 teams.
        val canReroll = roster.size > session.nTeams
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Text(t("チーム"), color = Birch.ink, fontWeight = FontWeight.Black, fontSize = 15.sp, maxLines = 1)
          Row(Modifier.weight(1f).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End)) {
            if (canReroll) {
              // If session.how matches no known mode, the label falls back to the first mode.
              SelectBox(modes.find { it.first == session.how }?.second ?: modes[0].second, modes, Modifier.weight(1f, fill = false)) { v -> app.store.setHow(sid, v); app.store.reroll(draft); n++ }
            }
            // The draft is rerolled after the team count changes so its teams match the new count.
            SelectBox(t("{n}チーム", "n" to session.nTeams), listOf(2, 3, 4).map { it.toString() to t("{n}チーム", "n" to it) }) { v -> app.store.setNTeams(sid, v.toInt()); app.store.reroll(draft); n++ }
            if (canReroll) {
              Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Birch.green.copy(alpha = 0.06f)).clickableNoRipple { app.store.reroll(draft); n++ }
                .semantics { contentDescription = t("別の組み合わせ") }, contentAlignment = Alignment.Center) { RerollIcon() }
            }
          }
        }
        if (canReroll) Spacer(Modifier.height(2.dp))
        val tms = draft.teams
        // Teams are drawn only when every team has at least one player; otherwise the guest notice
        // below is shown.
        if (tms != null && tms.none { it.isEmpty() }) {
          val pillBounds = remember { mutableMapOf<String, Pair<Int, Rect>>() }
          val rowBounds = remember { mutableMapOf<Int, Rect>() }
          var dragPlayer by remember { mutableStateOf<String?>(null) }
          var dragAt by remember { mutableStateOf(Offset.Zero) }
          var dragStart by remember { mutableStateOf(Offset.Zero) }

          // Team index, player to insert before (null for the end) and the player whose edge to mark (true for its bottom edge)
          fun target(at: Offset): Triple<Int, String?, Pair<String, Boolean>?>? {
            val pill = pillBounds.entries.firstOrNull { it.value.second.contains(at) }
            if (pill != null) {
              val id = pill.key
              val (team, rect) = pill.value
              // A point in the lower half of a pill inserts after it. For a pill spanning y 100 to
              // 140, y 130 is below the centre at 120, so the target is the next player, or null
              // if this is the last.
              val below = at.y > rect.center.y
              val col = tms.getOrNull(team) ?: return null
              val index = col.indexOf(id)
              return Triple(team, if (below) col.getOrNull(index + 1) else id, id to below)
            }
            val row = rowBounds.entries.firstOrNull { it.value.contains(at) }
            if (row != null) return Triple(row.key, null, null)
            return null
          }

          val drop = if (dragPlayer != null) target(dragAt) else null
          Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            tms.forEachIndexed { ti, team ->
              Column(Modifier.weight(1f).onGloballyPositioned { rowBounds[ti] = it.boundsInRoot() }
                .clip(RoundedCornerShape(14.dp)).background(Birch.cardAlt).border(1.dp, Birch.line, RoundedCornerShape(14.dp)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(Birch.team(ti)))
                  Spacer(Modifier.width(6.dp))
                  Text(tn(draft.teamName(ti)), Modifier.weight(1f), color = Birch.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                  // The average is integer division of truncated ratings. For 1500.7 and 1400.2
                  // the result is (1500 + 1400) / 2 = 1450. The check above guarantees team.size
                  // is never zero.
                  Text("R" + team.sumOf { ratingTable(app.state).rating(it).toInt() } / team.size, color = Birch.muted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
                team.forEachIndexed { pi, id ->
                  val mark = drop?.third?.takeIf { it.first == id }
                  Row(Modifier.fillMaxWidth()
                    .onGloballyPositioned { pillBounds[id] = ti to it.boundsInRoot() }
                    .zIndex(if (dragPlayer == id) 1f else 0f)
                    .graphicsLayer {
                      if (dragPlayer == id) {
                        // The translation is the pointer's total travel since the drag began, so
                        // the pill follows the finger from where it was grabbed.
                        translationX = dragAt.x - dragStart.x
                        translationY = dragAt.y - dragStart.y
                        alpha = 0.85f
                      }
                    }
                    .drawBehind {
                      if (mark != null) {
                        val y = if (mark.second) size.height else 0f
                        drawLine(Birch.green, Offset(0f, y), Offset(size.width, y), 2.dp.toPx())
                      }
                    }
                    .pointerInput(id, ti) {
                      // Drags start only after a long press, so a plain tap still reaches the
                      // clickable below. Keying on id and ti restarts the handler when the player
                      // changes team.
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
                          if (to != null) { app.store.moveP(draft, id, to.first); n++ }
                        },
                        onDragCancel = { dragPlayer = null },
                        onDrag = { change, amount -> change.consume(); dragAt += amount },
                      )
                    }
                    .clickableNoRipple { app.store.moveP(draft, id, ti); n++ }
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
          Text(t("先攻を交代"), Modifier.clickableNoRipple { app.store.swapFirst(draft); n++ }, color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
        else Text(if (roster.isEmpty()) t("選ばずに始めると、ゲストで試合します") else t("足りない分はゲストで試合します"), color = Birch.faint, fontSize = 13.sp)
      }
      Spacer(Modifier.height(12.dp))
      val faded = draft.teams?.none { it.isEmpty() } == true
      // The screen is replaced so back from the game does not return to this draft.
      PrimaryButton(t("{n}試合目を始める", "n" to dup)) { val g = app.startGame(draft); nav.replace(Screen.Game(g.id)) }
      Spacer(Modifier.height(16.dp))
    }
  }
}
