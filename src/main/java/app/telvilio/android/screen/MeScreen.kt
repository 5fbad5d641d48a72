/*
 * Builds the "my page" screen. It shows a summary of the chosen player, goal tracking for Pro
 * users, links to settings, backup and login controls, feedback and account deletion. If no player
 * is chosen or the stored id does not resolve to a player, MePickCard is shown instead so the user
 * can pick or register one. Every bottom sheet hangs off the single nullable string in `sheet`, so
 * at most one is open at a time, and setting it to null closes it. The board and pick card write
 * back through `app.mutate`, and the screen redraws from `app.state`.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.data.GoogleLogin
import app.telvilio.android.data.shortInstallId
import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.ChoiceSheet
import app.telvilio.android.ui.DeleteAccountSheet
import app.telvilio.android.ui.FeedbackSheet
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.I18n
import app.telvilio.android.ui.Lang
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.Pill
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.f1
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.t
import app.telvilio.core.AppState
import app.telvilio.core.Period
import app.telvilio.core.Player
import app.telvilio.core.Stats
import app.telvilio.core.isPro
import app.telvilio.core.memberList
import app.telvilio.core.player
import app.telvilio.core.playerProfile
import app.telvilio.core.statsFor
import app.telvilio.core.teamOf
import kotlinx.coroutines.launch

@Composable
fun MeScreen(app: AppStore, nav: Nav, openPaywall: (String) -> Unit) {
    val s = app.state
    val pro = s.isPro
    val context = LocalContext.current
    // Holds which sheet is open: "feedback", "delete" or "lang", or null for none. Any other value
    // shows nothing, because the `when` below has no else branch.
    val sheet = remember { mutableStateOf<String?>(null) }
    // Both delete states outlive the sheet so the confirm sheet can show progress and the last
    // error. `deleting` is true only from confirm until the deleteAccount callback runs.
    val deleting = remember { mutableStateOf(false) }
    val deleteErr = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The "detailed results" link appears only while an id is chosen, and it opens that id's
        // player screen.
        TopBar(t("マイページ"), right = {
            s.me?.let { me ->
                Text(t("詳しい成績"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Birch.green,
                    modifier = Modifier.clickableNoRipple { nav.go(Screen.Player(me)) })
            }
        })
        Column(Modifier.padding(horizontal = 16.dp)) {
            // The id is resolved to a player here. A stored id with no matching player falls back
            // to the pick card just like a null id.
            val me = s.me?.let { s.player(it) }
            if (me != null) { MeBoard(s, me, pro, openPaywall) { g -> app.mutate { it.setGoals(g) } }; Spacer(Modifier.height(12.dp)) }
            else { MePickCard(app); Spacer(Modifier.height(12.dp)) }

            // ── つながり・設定 ──
            Card {
                // Only groups with a crewId are listed, joined with the localised separator. If
                // there are none, the row reads "none".
                val linked = s.groups.filter { it.crewId != null }
                MeRow(t("サークル"), if (linked.isEmpty()) t("なし") else linked.joinToString(t("、")) { it.name }) { nav.go(Screen.Crews()) }
                Divider()
                MeRow(t("フレンド"), if (app.friendUids.isEmpty()) t("なし") else t("{n}人", "n" to app.friendUids.size)) { nav.go(Screen.Friends()) }
                Divider()
                // Non-Pro users see a "Pro" pill here, and tapping sends them to the paywall with
                // the "import" source instead of the import screen.
                MeRow(t("スコアシートを取り込む"), "", if (pro) null else "Pro") {
                    if (pro) nav.go(Screen.Import) else openPaywall("import")
                }
                Divider()
                // For a Pro user, tapping this row calls dropPro on the state. For everyone else
                // it opens the paywall with the "me" source.
                MeRow(t("モルスタ Pro"), if (pro) t("利用中") else t("詳しい成績・比較")) { if (pro) app.mutate { it.dropPro() } else openPaywall("me") }
                Divider()
                MeRow(t("言語 / Language"), if (I18n.lang == Lang.AUTO) t("自動") else I18n.lang.label) { sheet.value = "lang" }
                Divider()
                // Receives the same `sheet` and `deleteErr` holders the rest of this screen uses.
                MeScreenActions(context, sheet, deleteErr)
            }

            Spacer(Modifier.height(12.dp))
            // ── 引き継ぎ・データ ──
            Card {
                CardTitle(t("バックアップ"))
                LoginBlock(app)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    GhostButton(t("デモを入れ直す"), Modifier.weight(1f)) { app.resetDemo() }
                    GhostButton(t("データを消す"), Modifier.weight(1f)) { app.clearDemo() }
                }
            }

            Spacer(Modifier.height(12.dp))
            Card {
                CardTitle(t("問題の報告・ご意見"))
                MetaText(t("応答・バグ・改善案・ご意見をまとめて受け付けます。端末IDを添えて送り、個人情報は入れません。"))
                Spacer(Modifier.height(10.dp))
                GhostButton(t("フィードバックを送る"), Modifier.fillMaxWidth()) { sheet.value = "feedback" }
                Spacer(Modifier.height(12.dp))
                Text(t("アカウントの削除"), fontSize = 13.sp, fontWeight = FontWeight.Black, color = Birch.signal)
                Spacer(Modifier.height(8.dp))
                MetaText(
                    t("アカウントを削除すると、サーバーに保存した大会データが消えます。この端末のデータは残ります。一時的に離れる場合は削除しないでください。"),
                    color = Birch.signal, size = 12,
                )
                Spacer(Modifier.height(10.dp))
                // The old error is cleared before opening, so a failed earlier attempt does not
                // greet the user with a stale message.
                GhostButton(t("アカウントを削除する"), Modifier.fillMaxWidth()) { deleteErr.value = null; sheet.value = "delete" }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // Each branch closes its sheet by setting `sheet` back to null, which also removes it from
    // composition on the next pass.
    when (sheet.value) {
        "feedback" -> FeedbackSheet(
            installId = shortInstallId(app.tel.install),
            onSend = { kind, text, rating ->
                app.tel.feedback(kind, text, rating); sheet.value = null
                app.showToast(t("送りました。ありがとうございます"))
            },
            onCopyInstallId = { app.showToast(t("端末IDをコピーしました")) },
            onClose = { sheet.value = null },
        )

        "delete" -> DeleteAccountSheet(
            deleting = deleting.value, errorMessage = deleteErr.value,
            onConfirm = {
                deleting.value = true; deleteErr.value = null
                app.deleteAccount { result ->
                    deleting.value = false
                    // On success the sheet closes and a toast confirms. On failure the sheet stays
                    // open and shows the retry message through deleteErr, and `deleting` is
                    // already false so the user can confirm again.
                    if (result.isSuccess) { sheet.value = null; app.showToast(t("アカウントを削除しました")) }
                    else deleteErr.value = t("削除できませんでした。電波を確認して、もう一度お試しください。")
                }
            },
            onCancel = { sheet.value = null },
        )

        "lang" -> ChoiceSheet(t("言語 / Language"), listOf(
            SheetItem(t("自動（端末に合わせる）"), null, on = I18n.lang == Lang.AUTO) { I18n.set(Lang.AUTO) },
        ) + Lang.entries.filter { it != Lang.AUTO }.map { l ->
            SheetItem(l.label, null, on = I18n.lang == l) { I18n.set(l) }
        }) { sheet.value = null }
    }
}

/**
 * マイページのログインブロック。ログイン済みなら「Apple/Google でログイン中」を、未ログインなら
 * 記録の保存先を伝えて Google ログインの入口を出す。
 */
@Composable
private fun LoginBlock(store: AppStore) {
    // The login state and its error live only in this block. They are lost when the block leaves
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loggingIn = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val current = store.login
    if (current != null) {
        // Only the provider string "apple" shows Apple. Any other provider value is labelled
        // Google.
        val who = if (current.provider == "apple") t("{who} でログイン中", "who" to "Apple")
        else t("{who} でログイン中", "who" to "Google")
        // The email is added in parentheses only when it is present, for example "Google
        // でログイン中（a@b）". Otherwise nothing is added.
        MetaText(who + (current.email?.let { t("（{email}）", "email" to it) } ?: ""), color = Birch.ink)
        Spacer(Modifier.height(4.dp))
        MetaText(t("記録はアカウントに保存しています。機種を変えても、同じアカウントでログインすれば戻ります。"))
        // A logged-in user sees no login button, so the rest of this function applies only when
        // `store.login` is null.
        return
    }
    MetaText(t("記録はこの端末の中だけに保存されています。ログインすると、機種を変えても記録を引き継げます。"))
    // Google ログインが使えないビルドや API の無いときは、ボタンを出さない。
    if (!GoogleLogin.enabled || store.api == null) return
    Spacer(Modifier.height(10.dp))
    PrimaryButton(
        if (loggingIn.value) t("ログインしています…") else t("Google でログイン"),
        Modifier.fillMaxWidth(),
        enabled = !loggingIn.value,
    ) {
        // The flag is raised before the coroutine starts, which disables the button and swaps its
        // label at once, so a second tap cannot start a second sign-in.
        loggingIn.value = true; loginError.value = null
        // signInWithGoogle gets both state holders, so any change to the button or error text
        // after this point comes from that call.
        scope.launch { signInWithGoogle(store, context, loggingIn, loginError) }
    }
    // Any error text is shown under the button until the next tap clears it.
    loginError.value?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Birch.signal)
    }
}

@Composable
internal fun MeRow(label: String, value: String, pill: String? = null, onClick: () -> Unit) {
    // The whole row is the tap target, not just the label or the arrow.
    Row(
        Modifier.fillMaxWidth().clickableNoRipple(onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Birch.ink, maxLines = 1)
        if (pill != null) { Spacer(Modifier.width(6.dp)); Pill(pill, Birch.brass) }
        // This weighted spacer pushes the value and arrow to the right edge. It keeps at least 8dp
        // between them and the label.
        Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
        // The value is capped at 200dp and cut with an ellipsis, so a long list of group names
        // cannot push the label off the row.
        Text(value, fontSize = 13.sp, color = Birch.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 8.dp).widthIn(max = 200.dp))
        Spacer(Modifier.width(8.dp)); Text("›", color = Birch.muted, fontSize = 14.sp)
    }
}

// MARK: - Me board（通算）

private val GOAL_DEFS = listOf(
    Triple("winRate", "勝率", "%"), Triple("ppt", "平均得点/投", ""), Triple("hitRate", "的中率", "%"),
    Triple("finRate", "決定率", "%"), Triple("missRate", "ミス率（以下）", "%"),
)
/**
 * Maps a goal key to the matching Stats field. An unknown key yields 0.0 rather than failing.
 */
private fun gval(s: Stats, k: String): Double = when (k) {
    "winRate" -> s.winRate; "ppt" -> s.ppt; "hitRate" -> s.hitRate; "finRate" -> s.finRate; "missRate" -> s.missRate
    "aimRate" -> s.aimRate; else -> 0.0
}
/**
 * Units of "%" use f1 with a percent sign appended. Any other unit uses f2 with no suffix.
 */
private fun gfmt(v: Double, u: String) = if (u == "%") f1(v) + "%" else f2(v)

@Composable
private fun MeBoard(s: AppState, me: Player, pro: Boolean, openPaywall: (String) -> Unit, onGoals: (Map<String, Double>) -> Unit) {
    // Keeps finished games where teamOf finds the player (index 0 or more), sorted by date in
    // ascending order. That order is what makes takeLast pick the newest games below.
    val mine = s.games.filter { it.status == "done" && teamOf(it, me.id) >= 0 }.sortedBy { it.date }
    val all = statsFor(me.id, mine)
    // With 25 games, `recent` covers games 16 to 25 and `prev10` covers games 6 to 15. With 12
    // games, `prev10` gets only games 1 and 2. With 10 or fewer games, `prev10` is built from an
    // empty list.
    val recent = statsFor(me.id, mine.takeLast(10))
    val prev10 = statsFor(me.id, mine.dropLast(10).takeLast(10))
    // If there is no all-time profile or no stats, 1500.0 is shown. The value is truncated by
    // toInt, so 1523.8 shows as 1523.
    val rating = s.playerProfile(me.id, Period.All)?.stats?.rating ?: 1500.0

    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(me, 56.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(me.name, fontSize = 15.sp, fontWeight = FontWeight.Black, color = Birch.ink)
                // Losses are counted as games minus wins, so every finished game that is not a win
                // counts against the player.
                MetaText(t("通算 {n}試合 {w}勝{l}敗", "n" to all.games, "w" to all.wins, "l" to (all.games - all.wins)))
            }
            Column(horizontalAlignment = Alignment.End) {
                MetaText(t("レーティング"), size = 11)
                Text("${rating.toInt()}", style = Num.big(28).copy(fontWeight = FontWeight.Normal), color = Birch.green)
            }
        }
    }

    // ── 目標: 直近10試合（とその前の10試合）を目標と並べる。Pro のみ ──
    val editing = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    Spacer(Modifier.height(12.dp))
    // For non-Pro users the whole goals card is one tap target that opens the paywall with the
    // "goals" source.
    Card(if (pro) Modifier else Modifier.clickableNoRipple { openPaywall("goals") }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CardTitle(t("目標"))
            Spacer(Modifier.weight(1f))
            if (!pro) Pill("Pro", Birch.brass)
        }
        if (pro) {
            Row {
                Spacer(Modifier.weight(1f))
                // These three headers are 64dp wide so they line up above the three 64dp value
                // columns in each goal row.
                listOf(t("直近10試合"), t("その前の10試合"), t("目標")).forEach { Text(it, fontSize = 11.sp, color = Birch.muted, modifier = Modifier.width(64.dp)) }
            }
            GOAL_DEFS.forEach { (k, label, u) ->
                val goal = s.goals[k]
                val v = gval(recent, k)
                // The miss rate is met at or below its goal, the others at or above.
                val met = goal != null && (if (k == "missRate") v <= goal else v >= goal)
                // `editing` holds a single key, so opening one row's editor closes any other. The
                // draft is prefilled with the current goal, or left empty when none is set.
                Row(Modifier.fillMaxWidth().clickableNoRipple { editing.value = k; draft.value = goal?.toString() ?: "" }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(t(label), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Birch.ink, modifier = Modifier.weight(1f))
                    Text(gfmt(v, u), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = if (met) Birch.green else Birch.ink, modifier = Modifier.width(64.dp))
                    Text(gfmt(gval(prev10, k), u), fontSize = 13.sp, color = Birch.muted, modifier = Modifier.width(64.dp))
                    Text(goal?.let { gfmt(it, u) } ?: t("未設定"), fontSize = 13.sp, color = Birch.muted, modifier = Modifier.width(64.dp))
                }
                // The inline editor shows only under the row whose key matches `editing`.
                if (editing.value == k) Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Field(draft.value, t("目標の値")) { draft.value = it } }
                    Spacer(Modifier.width(8.dp))
                    // A value that is not a number removes the goal.
                    GhostButton(t("保存"), Modifier.width(80.dp), true) {
                        val n = draft.value.trim().toDoubleOrNull()
                        // "12.5" stores 12.5 under this key and replaces any old value, while an
                        // empty or non-numeric draft removes the key from the goals map. The new
                        // map is written back through `onGoals`.
                        onGoals(if (n != null) s.goals + (k to n) else s.goals - k)
                        // The editor closes after saving whether the goal was set or removed.
                        editing.value = null
                    }
                }
            }
        } else MetaText(t("詳しい成績・比較"))
    }
}

// MARK: - helpers

@Composable
internal fun Divider() { Box(Modifier.fillMaxWidth().height(1.dp).background(Birch.line)) }

@Composable
private fun MePickCard(app: AppStore) {
    // The typed name is kept across recompositions and cleared only after a successful
    // registration.
    val newName = remember { mutableStateOf("") }
    Card {
        Text(t("あなたの名前を選んでください"), fontSize = 15.sp, fontWeight = FontWeight.Black, color = Birch.ink)
        Spacer(Modifier.height(12.dp))
        val members = app.state.memberList()
        // Members are laid out three to a row. With 7 members the rows hold 3, 3 and 1.
        members.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                row.forEach { p ->
                    Row(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                        .background(Birch.card).border(1.dp, Birch.line, RoundedCornerShape(12.dp))
                        .clickableNoRipple { app.setMe(p.id) }.padding(horizontal = 5.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Avatar(p, 34.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(p.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Birch.ink, maxLines = 1)
                    }
                }
                // Short rows are padded with weighted spacers so each cell stays one third wide.
                // The single-member row above gets two spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field(newName.value, t("名前を入れて登録")) { newName.value = it } }
            Spacer(Modifier.width(8.dp))
            GhostButton(t("登録"), Modifier.width(80.dp), true) {
                val n = newName.value.trim()
                // A blank or whitespace-only name does nothing. Otherwise a new player is created
                // and chosen inside one mutate, and `app.api?.userId()` passes null when there is
                // no API.
                if (n.isNotEmpty()) { app.mutate { it.setMe(it.newPlayer(n).id, app.api?.userId()) }; newName.value = "" }
            }
        }
    }
}
