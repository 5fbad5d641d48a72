/*
 * Renders the crew screen: it lists the user's crews with invite code, QR and plan row, and hosts
 * two flows, one creating a crew from picked players and one joining a crew by invite code. Screen
 * state lives in remembered Compose states. Several are kept both as a MutableState holder and as
 * a delegated var, so the same value can be handed by reference to crewTierChosen and
 * CrewScreenCardContent. Requests go through app.call with a result callback, and changes to app
 * data go through app.mutate. Creation writes a local group first, asks the server next and
 * removes the group again on failure, while joining looks the code up before confirming.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.replay.replayMask
import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.CrewPlanSheet
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.QrImage
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.crewPlanLine
import app.telvilio.android.ui.shareText
import app.telvilio.android.ui.t
import app.telvilio.core.ApiException
import app.telvilio.core.Crew
import app.telvilio.core.CrewMember
import app.telvilio.core.CrewTier
import app.telvilio.core.Group
import app.telvilio.core.Player
import app.telvilio.core.livePid
import app.telvilio.core.memberList
import app.telvilio.core.player

/** 招待 URL を組み立てる（公開先が空ならアプリ自身の招待リンクにする） */
fun crewInviteUrl(code: String): String {
    val base = "https://app.example".trimEnd('/').ifBlank { null }
    return if (base != null) "$base/c/$code" else "exampleapp://crew/$code"
}

/**
 * サークルの画面。
 *  - 参加しているサークルの一覧（招待コード・QR・招待の送信・サークルプラン）
 *  - サークルを作る / 招待コードで参加する
 */
@Composable
fun CrewScreen(app: AppStore, nav: Nav, joinCode: String? = null, preload: List<Crew>? = null) {
    val ctx = LocalContext.current
    val s = app.state

    // Starts as preload, so a caller that already has crews shows them at once. Null means not
    // loaded yet and selects the fallback branch below.
    val crewsState = remember { mutableStateOf<List<Crew>?>(preload) }
    var crews by crewsState
    // Only changes the fallback text. Nothing here resets it, and it stays false when preload
    // skips the fetch.
    var loadFailed by remember { mutableStateOf(false) }
    // "join" = 招待コードで参加 / "create" = クルーを新規作成
    val modeState = remember { mutableStateOf(if (joinCode != null) "join" else "") }
    var mode by modeState
    // Holds a single crew id, so opening one crew's QR closes any QR that was open before.
    val qrOfState = remember { mutableStateOf<String?>(null) }
    var qrOf by qrOfState
    // Shared by the create and join flows; while true their primary buttons are disabled and show
    // a progress label.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState

    // クルー作成
    var name by remember { mutableStateOf("") }
    // Pre-selects the current user's id when it is known, so a new crew includes the creator
    // unless they deselect themselves.
    val picked = remember { mutableStateListOf<String>().apply { s.me?.let { add(it) } } }

    // 招待コードで参加（joinCode があれば初期値に）
    val codeState = remember { mutableStateOf(joinCode ?: "") }
    var code by codeState
    /** コードで見つかった、参加を確かめる前のサークル */
    var pendingJoin by remember { mutableStateOf<Crew?>(null) }
    /** 参加したサークル：名簿から自分を選ぶ段（CrewScreenCardContent） */
    val joined = remember { mutableStateOf<Crew?>(null) }

    // クループラン申し込みシート
    val planState = remember { mutableStateOf<Crew?>(null) }
    // Non-null means the plan sheet is open for that crew.
    var plan by planState
    val planBusyState = remember { mutableStateOf(false) }
    var planBusy by planBusyState
    val planErrorState = remember { mutableStateOf<String?>(null) }
    var planError by planErrorState

    /** 追加（同じ id は置き換え）して、そのクルーの招待QRを開く */
    fun addCrew(c: Crew) {
        // Drops any crew with the same id and then appends, so a re-added crew moves to the end:
        // [A, B] plus a new B gives [A, B'], and adding C then gives [A, B', C].
        crews = (crews ?: emptyList()).filterNot { it.id == c.id } + c
        // Opens the new crew's QR and leaves the create or join mode.
        qrOf = c.id
        mode = ""
        err = null
    }

    // 一覧の取得（preload があれば取りに行かない）
    LaunchedEffect(Unit) {
        // With preload given, nothing is fetched, and app state is not refreshed from the server.
        if (preload != null) return@LaunchedEffect
        app.call({ loadMyCrews(this) }) { r ->
            r.onSuccess { fresh ->
                crews = fresh
                // A successful fetch is stored on screen and in app state, and each crew is also
                // imported one by one.
                app.mutate {
                    it.setCrews(fresh)
                    // 取得したサークルを手元にも取り込む
                    fresh.forEach { c -> it.importCrew(c) }
                }
            }
            // crews stays null on failure, so the fallback branch keeps showing, now with the
            // no-connection text.
            r.onFailure { loadFailed = true }
        }
    }

    // Composed only while plan holds a crew. Dismiss is ignored during a request, so the sheet
    // stays open until crewTierChosen reports the result.
    plan?.let { p ->
        CrewPlanSheet(
            crew = p,
            busy = planBusy,
            error = planError,
            onPick = { tier -> crewTierChosen(app, p, planBusyState, planErrorState, crewsState, planState, tier) },
            onDismiss = { if (!planBusy) plan = null },
        )
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(t("サークル"), onBack = { nav.back() })

        Column(Modifier.padding(horizontal = 16.dp)) {

            Text(
                t("いつものメンバーをサークルにまとめると、そのメンバーで始めた試合がみんなの端末に自動で共有されます。"),
                color = Birch.muted, fontSize = 13.sp, lineHeight = 20.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            Spacer(Modifier.height(12.dp))

            // 招待コードの本体：自分が参加しているクルー（複数対応・それぞれに QR）
            crews?.let { list ->
                list.forEach { c ->
                    CrewCard(
                        c, qrOf == c.id,
                        onQr = { qrOf = if (qrOf == c.id) null else c.id },
                        onPlan = {
                            plan = c; planError = null
                            app.track("crew_plan_open", mapOf("members" to c.members, "has" to (c.plan != null)))
                        },
                        onSend = {
                            shareText(ctx,
                                t("モルスタのサークル「{name}」に参加してください", "name" to c.name) + "\n${crewInviteUrl(c.code)}" + "\n" + t("招待コード: {code}", "code" to c.code))
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                }
            } ?: run {
                // 未取得（読み込み中・取得失敗）：同期済みのクルーを示すだけにする
                val synced = s.groups.filter { it.crewId != null }
                // Groups with a crewId are shown as synced crews. If there are none, only the
                // status line appears.
                if (synced.isNotEmpty()) {
                    synced.forEach { gr ->
                        Card {
                            CardTitle(gr.name)
                            // Unknown player ids render as empty names, but the count still uses
                            // memberIds.size: three ids with one unknown show two names and 3.
                            MetaText(gr.memberIds.joinToString(t("、")) { s.player(it)?.name ?: "" } + t("（{n}人）", "n" to gr.memberIds.size))
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }
                MetaText(
                    if (loadFailed) t("サーバーにつながらないため、招待コードを表示できません。")
                    else t("読み込み中…"),
                    color = Birch.faint,
                )
                Spacer(Modifier.height(12.dp))
            }

            // ── クルーを作る / コードで参加 ──
            when (mode) {
                "create" -> Card {
                    CardTitle(t("サークルを作る"))
                    Field(name, t("名前（例: 土曜モルック会）"), { name = it })
                    Spacer(Modifier.height(12.dp))
                    MetaText(t("メンバー"))
                    Spacer(Modifier.height(8.dp))
                    // Players are laid out three per row.
                    s.memberList().chunked(3).forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { p ->
                                val on = picked.contains(p.id)
                                Box(Modifier.weight(1f)) {
                                    MemberChip(p, on) {
                                        // picked is a snapshot state list, so the change
                                        // recomposes the chip with its new highlight.
                                        if (on) picked.remove(p.id) else picked.add(p.id)
                                    }
                                }
                            }
                            // Pads a short last row: 7 players give rows of 3, 3 and 1, and the
                            // last row gets 2 spacers so its chip keeps a third of the width.
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    err?.let {
                        Text(it, color = Birch.signal, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GhostButton(t("やめる"), Modifier.weight(1f), onClick = { mode = ""; err = null })
                        // Enabled only with a non-blank name and at least one picked player, and
                        // never during a request.
                        PrimaryButton(
                            if (busy) t("作成中…") else t("作る"),
                            Modifier.weight(1f),
                            enabled = !(busy || name.isBlank() || picked.isEmpty()),
                    onClick = {
                        // ① まずローカルにグループを作る
                        val n = name.trim()
                        val ids = picked.toList()
                        var gid = ""
                        var roster = emptyList<CrewMember>()
                        app.mutate { st ->
                            val g = Group(st.uid(), n, ids)
                            // The group id comes from st.uid() inside mutate. gid and roster are
                            // copied out through local vars so the server callback can use them.
                            st.state.groups.add(g)
                            gid = g.id
                            // The roster is built from the group just added, so the add must come
                            // before this call.
                            roster = st.crewRosterOf(g.id)
                        }
                        // 自分がメンバーに含まれる時だけ、自分の進行中の試合を渡す
                        val me = app.state.me
                        val mePid = if (me != null && ids.contains(me)) app.state.livePid(me) else null
                        // ② サーバーに作成
                        busy = true; err = null
                        app.call({ createCrewFromRoster(this, n, roster, mePid) }) { r ->
                            busy = false
                            // Links the local group to the server crew id, so the group counts as
                            // synced in the fallback list.
                            r.onSuccess { c ->
                                app.mutate { it.linkCrew(gid, c.id) }
                                // Only the name is reset; the picked players stay selected for the
                                // next crew.
                                addCrew(c); name = ""
                                app.track("crew_create", mapOf("members" to c.roster.size))
                                app.showToast(t("「{name}」を作りました", "name" to c.name))
                            }
                            r.onFailure {
                                // ③ 失敗したらローカルのグループを消す
                                app.mutate { st -> st.state.groups.removeAll { it.id == gid } }
                                err = t("作れませんでした。電波を確認してください。")
                            }
                        }
                    },
                        )
                    }
                }

                "join" -> if (joined.value != null) Card { CrewScreenCardContent(app, joined, codeState, errState, modeState, busyState, crewsState, qrOfState) } else Card {
                    val found = pendingJoin
                    // Two steps in one card: with no pendingJoin the code field is shown; after a
                    // lookup, the crew's name and roster are shown for confirmation.
                    if (found == null) {
                        CardTitle(t("コードで参加"))
                        Field(code, t("招待コード"), { code = it })
                    } else {
                        CardTitle(t("「{name}」に参加しますか？", "name" to found.name))
                        MetaText(found.roster.joinToString(t("、")) { it.name } + t("（{n}人）", "n" to found.roster.size))
                    }
                    Spacer(Modifier.height(12.dp))
                    err?.let {
                        Text(it, color = Birch.signal, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GhostButton(t("やめる"), Modifier.weight(1f), onClick = { mode = ""; err = null; pendingJoin = null })
                        // Still requires a non-blank code at the confirm step, even though the
                        // join request sends found.code, the code the lookup returned, not the
                        // field text.
                        PrimaryButton(
                            if (busy) t("確認中…") else if (found == null) t("次へ") else t("参加する"),
                            Modifier.weight(1f),
                            enabled = !(busy || code.isBlank()),
                            onClick = {
                                busy = true; err = null
                                if (found == null) {
                                    // ① コードからサークルを探す
                                    app.call({ findCrew(code.trim()) }) { r ->
                                        busy = false
                                        // Success moves the card to the confirm step. On failure
                                        // the field keeps the code so it can be edited.
                                        r.onSuccess { c -> pendingJoin = c }
                                        r.onFailure { err = t("見つかりませんでした。コードを確認してください。") }
                                    }
                                } else {
                                    // ② 確かめてから参加する
                                    app.call({ joinCrew(found.code) }) { r ->
                                        busy = false
                                        // The joined crew is imported into app state; this
                                        // screen's crews list is not changed here.
                                        r.onSuccess { c ->
                                            app.mutate { it.importCrew(c) }
                                            pendingJoin = null
                                            // The code is cleared only after a successful join; on
                                            // failure pendingJoin stays so the user can retry the
                                            // confirm step. Then the roster step (joined) follows.
                                            code = ""; joined.value = c
                                        }
                                        r.onFailure { err = t("参加できませんでした。電波を確認してください。") }
                                    }
                                }
                            },
                        )
                    }
                }

                else -> {
                    // Both entry buttons clear err, so a message left over from one flow does not
                    // appear in the other.
                    PrimaryButton(t("サークルを作る"), onClick = { mode = "create"; err = null })
                    Spacer(Modifier.height(10.dp))
                    GhostButton(t("コードで参加"), Modifier.fillMaxWidth(), onClick = { mode = "join"; err = null })
                }
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Shows one crew as a card with name, roster and count, code, a toggleable QR, a send button and
 * the plan row. Every action goes to the caller's callbacks, so the card keeps no state of its
 * own.
 */
@Composable
private fun CrewCard(c: Crew, showQr: Boolean, onQr: () -> Unit, onPlan: () -> Unit, onSend: () -> Unit) {
    Card {
        Text(c.name, color = Birch.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(2.dp))
        MetaText(c.roster.joinToString(t("、")) { it.name } + t("（{n}人）", "n" to c.roster.size))

        Spacer(Modifier.height(12.dp))
        // 自分のコード + QRを開く（参加しているクルーに紐づく）
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                MetaText(t("招待コード"), size = 12)
                Text(c.code, color = Birch.ink, style = Num.big(24), modifier = Modifier.replayMask())
            }
            // The label follows showQr; tapping calls onQr, which the screen uses to toggle qrOf.
            Text(
                if (showQr) t("QRを閉じる") else t("招待QR"),
                color = Birch.green, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickableNoRipple(onQr)
                    .padding(8.dp),
            )
        }
        if (showQr) {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // QR には招待URL全体を埋める
                QrImage(crewInviteUrl(c.code), 200.dp)
            }
            Spacer(Modifier.height(4.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                MetaText(t("カメラで読むと参加できます"), size = 12)
            }
        }

        Spacer(Modifier.height(12.dp))
        GhostButton(t("招待を送る"), Modifier.fillMaxWidth(), onClick = onSend)

        Spacer(Modifier.height(12.dp))
        CrewPlanRow(c, onClick = onPlan)
    }
}

/** 選んだプランでサークルを申し込み、結果を一覧とシートへ返す。 */
fun crewTierChosen(
    app: AppStore, p: Crew, planBusy: MutableState<Boolean>, planError: MutableState<String?>,
    crews: MutableState<List<Crew>?>, plan: MutableState<Crew?>, tier: CrewTier,
) {
    // Sets the sheet to busy and clears the old error before the request starts.
    planBusy.value = true; planError.value = null
    app.subscribeCrew(p, tier) { r ->
        planBusy.value = false
        r.onSuccess { fresh ->
            crews.value = (crews.value ?: emptyList()).map { c -> if (c.id == fresh.id) fresh else c }
            // The sheet closes only on success. On failure it stays open and shows the error text
            // from crewPlanError.
            plan.value = null
            app.showToast(t("申し込みました。メンバー全員が Pro です"))
        }
        r.onFailure { e -> planError.value = crewPlanError(e) }
    }
}

/** 申し込みの失敗を表示用の文言にする（402 はまだ申し込めない状態） */
private fun crewPlanError(e: Throwable): String {
    // Errors that are not ApiException give a null status and the generic text; only 402 has a
    // message of its own.
    val status = (e as? ApiException)?.status
    return when (status) {
        402 -> t("まだ申し込めません。ストアの準備ができるまでお待ちください。")
        else -> t("申し込めませんでした。電波を確認してください。")
    }
}

@Composable
fun Field(value: String, hint: String, onChange: (String) -> Unit) {
    // The Box stacks the hint over the text field, both at the top start, so the hint sits where
    // typed text begins.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Birch.cardAlt)
            .padding(horizontal = 14.dp, vertical = 13.dp), contentAlignment = Alignment.TopStart,
    ) {
        BasicTextField(
            value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
            singleLine = true, cursorBrush = SolidColor(Birch.green),
            textStyle = TextStyle(color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
        // The hint shows only while the value is empty and disappears with the first character.
        if (value.isEmpty()) Text(hint, color = Birch.faint, fontSize = 15.sp)
    }
}

/**
 * クループランの行。
 * 未契約=案内、契約済み=プランと人数の現在値。
 * 上限超過の警告もここに出す。
 */
@Composable
private fun CrewPlanRow(crew: Crew, onClick: () -> Unit) {
    // With no plan, the row shows an offer; with a plan, the plan line turns to the signal color
    // when the plan is not active.
    val p = crew.plan
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Birch.cardAlt)
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (p == null) {
                    Text(t("サークルプラン"), color = Birch.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    MetaText(t("メンバー全員が Pro に。1,980円／月から"), size = 12)
                } else {
                    Text(crewPlanLine(p), color = if (p.active) Birch.ink else Birch.signal, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The ownership note is appended only when p.mine is true.
                    MetaText(t("{n}人／{cap}人まで", "n" to p.members, "cap" to p.cap) + (if (p.mine) t("・あなたが契約しています") else ""), size = 12)
                }
            }
            Text("›", color = Birch.faint, fontSize = 20.sp)
        }
        // 上限超過中で有効なプランにだけ警告を出す
        if (p?.overSince != null && p.active) {
            Spacer(Modifier.height(6.dp))
            Text(
                t("人数が上限を超えています。上のプランに替えないと、{d}日後にメンバーの Pro が止まります。", "d" to 14),
                color = Birch.signal, fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun MemberChip(player: Player, on: Boolean, onClick: () -> Unit) {
    // The 999.dp radius rounds the chip into a pill. A selected chip gets a light green fill and
    // ink text, and the name stays on one line.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp))
            .background(if (on) Birch.green.copy(alpha = 0.1f) else Birch.cardAlt)
            .clickableNoRipple(onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(player, 24.dp)
        Spacer(Modifier.width(6.dp))
        Text(
            player.name, color = if (on) Birch.ink else Birch.faint, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, maxLines = 1,
        )
    }
}
