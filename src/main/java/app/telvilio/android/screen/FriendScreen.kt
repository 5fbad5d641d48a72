/*
 * Shows the friends screen: the user's own friend code with an optional QR and share action, a
 * form that sends a friend request by code, and cards for incoming requests, outgoing requests and
 * accepted friends. One LaunchedEffect keyed on the reload counter fetches the profile and friend
 * list through app.call and hands the list to adopt, which also registers accepted friends as
 * players in the app store. Every successful action increments reload, so the fetch runs again and
 * the lists are rebuilt from the server's answer. FriendRow draws each entry, and accepted friends
 * get a long-press menu of further actions.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.QrImage
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.shareText
import app.telvilio.android.ui.t
import app.telvilio.core.ApiClient
import app.telvilio.core.Friend
import app.telvilio.core.Player
import app.telvilio.core.Profile

/** マイフレンド (フレンドコード招待 / 申請 / 承認 / ブロック / フレンド一覧)。 */
@Composable
fun FriendScreen(app: AppStore, nav: Nav, initialCode: String? = null, initialProfile: Profile? = null, preloadFriends: List<Friend>? = null) {
    // Context for the share sheet opened by the invite button.
    val ctx = LocalContext.current
    // 初回フレームから描けるよう、渡された値を初期値に使う。
    var profile by remember { mutableStateOf(initialProfile) }
    // Null means the list has not been loaded yet; the friends card uses this to show a loading
    // message instead of the empty-list message.
    var friends by remember { mutableStateOf(preloadFriends) }
    var offline by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf(initialCode ?: "") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Kept as a state object, not only as a delegated Int, so that FriendRowActions can be handed
    // the same counter that the LaunchedEffect below is keyed on.
    val reloadState = remember { mutableIntStateOf(0) }
    // Any change to reload restarts the fetch effect; actions bump it with reload++ after they
    // succeed.
    var reload by reloadState

    // 一覧を反映し、フレンドを選手として登録する。
    fun adopt(list: List<Friend>) {
        // The full list, all statuses included, drives the cards. Only entries with status
        // "friend" are added as players and remembered.
        friends = list
        val ok = list.filter { it.status == "friend" }
        // app.mutate is skipped when there are no accepted friends. For example, with statuses
        // friend, incoming, friend, two players are added and a set of two user IDs is remembered.
        if (ok.isNotEmpty()) app.mutate { st -> ok.forEach { st.addFriendPlayer(it) } }
        // Called even when ok is empty, so an empty set is passed in that case.
        app.rememberFriends(ok.map { it.userId }.toSet())
    }

    // 事前読み込み済みなら初回はリロード不要。リロードのトリガーは reload。
    LaunchedEffect(reload) {
        // With preloaded friends the first run (reload still 0) makes no request. Fetches happen
        // only after reload has been bumped.
        if (preloadFriends != null && reload == 0) return@LaunchedEffect
        // The result carries a profile and a list as a pair. On failure only the offline flag is
        // set, and the previously shown profile and friends stay on screen.
        app.call({ loadProfileAndFriends() }) { result ->
            result.onSuccess { (fetchedProfile, list) ->
                offline = false
                profile = fetchedProfile
                adopt(list)
            }.onFailure { offline = true }
        }
    }

    // The whole screen scrolls as one column, so long friend lists scroll along with the cards
    // above them.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(t("フレンド"), { nav.back() })
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(
                t("フレンドなら、新しい試合で選手に選ぶだけで誘えます。試合は相手のアプリにも入ります。"),
                color = Birch.muted, fontSize = 13.sp, lineHeight = 20.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            Spacer(Modifier.height(12.dp))
            // Shown after a failed fetch and cleared by the next successful one.
            if (offline) { MetaText(t("オフラインです。つながると表示されます。"), color = Birch.faint); Spacer(Modifier.height(12.dp)) }

            // 自分のフレンドコード + QR（読み取られるとフレンド申請になる）
            profile?.let { p ->
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            MetaText(t("あなたのフレンドコード"), size = 12)
                            Text(p.code, style = Num.big(24), color = Birch.ink, modifier = Modifier.replayMask())
                        }
                        // Tapping toggles the QR panel, and the label switches between opening and
                        // closing.
                        Text(
                            if (showQr) t("QRを閉じる") else "QR",
                            color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                            modifier = Modifier.clickableNoRipple { showQr = !showQr }.padding(8.dp),
                        )
                    }
                    if (showQr) {
                        Spacer(Modifier.height(8.dp))
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The QR encodes the same invite URL that the share button sends,
                            // built from the user's own code.
                            QrImage(data = friendInviteUrl(p.code), size = 200.dp)
                        }
                        Spacer(Modifier.height(4.dp))
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            MetaText(t("カメラで読むとフレンド申請できます"), size = 12)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    GhostButton(t("招待を送る"), Modifier.fillMaxWidth()) {
                        // The shared message has three lines: the invite text, the invite URL, and
                        // the code itself.
                        shareText(ctx, t("モルスタでフレンドになってください") + "\n" + friendInviteUrl(p.code) + "\n" + t("フレンドコード: {code}", "code" to p.code))
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // コードで追加
            Card {
                CardTitle(t("コードで追加"))
                // Input is normalised as it is typed: "ab-12 c" becomes "AB12C". isLetterOrDigit
                // also accepts non-ASCII letters and digits.
                Field(code, t("フレンドコード"), { code = it.uppercase().filter(Char::isLetterOrDigit) })
                Spacer(Modifier.height(12.dp))
                if (err != null) Text(err!!, color = Birch.signal, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                // Disabled while a request is in flight and while the code is blank, which blocks
                // double submission.
                PrimaryButton(if (busy) t("送信中…") else t("申請する"), enabled = !busy && code.isNotBlank()) {
                    busy = true; err = null
                    // The request sends the code exactly as entered. busy is reset first, so the
                    // button comes back on success and on failure alike.
                    app.call({ requestFriend(code) }) { result ->
                        busy = false
                        result.onSuccess { added ->
                            code = ""
                            // "mutual" is true when the request at once made both users friends,
                            // for instance because the other user had already sent a request.
                            app.track("friend_request", mapOf("mutual" to (added.status == "friend")))
                            app.showToast(
                                if (added.status == "friend") t("{name}さんとフレンドになりました", "name" to added.name)
                                else t("{name}さんに申請しました", "name" to added.name),
                            )
                            // Reloading moves the new entry into the outgoing or friends card.
                            reload++
                        }
                        // On failure the typed code is kept so the user can retry.
                        result.onFailure { err = t("申請できませんでした。コードと電波を確認してください。") }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // 行のアクション共通処理: 成功でトーストを出して再読込する
            val act: (suspend ApiClient.() -> Unit, String) -> Unit = { block, msg ->
                app.call(block) { result ->
                    result.onSuccess { app.showToast(msg); reload++ }
                    result.onFailure { app.showToast(t("つながりませんでした")) }
                }
            }

            // Entries whose status is none of incoming, outgoing or friend appear in no card.
            val list = friends.orEmpty()
            val incoming = list.filter { it.status == "incoming" }
            val outgoing = list.filter { it.status == "outgoing" }
            val ok = list.filter { it.status == "friend" }

            // Each request card is drawn only when it has entries; the friends card always shows.
            if (incoming.isNotEmpty()) {
                Card {
                    CardTitle(t("届いた申請"))
                    incoming.forEach { f ->
                        // 承認 / 拒否 / ブロック
                        FriendRow(f, trailing = {
                            FriendRowActions(app, f, act, reloadState)
                            TextButton({
                                // Blocking uses the request's requestId, not the user ID. It
                                // handles the result like act but puts the name into the message.
                                app.call({ blockRequest(f.requestId) }) { result ->
                                    result.onSuccess { app.showToast(t("{name}さんをブロックしました", "name" to f.name)); reload++ }
                                    result.onFailure { app.showToast(t("つながりませんでした")) }
                                }
                            }) {
                                Text(t("ブロック"), color = Birch.signal, fontSize = 13.sp)
                            }
                        })
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            if (outgoing.isNotEmpty()) {
                Card {
                    CardTitle(t("申請中"))
                    outgoing.forEach { f ->
                        FriendRow(f, trailing = {
                            Text(t("申請中"), color = Birch.khaki, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        })
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            Card {
                // The title shows the count of accepted friends only.
                CardTitle(t("フレンド（{n}人）", "n" to ok.size))
                if (ok.isEmpty()) {
                    // While friends is still null the empty card reads as loading; after a load
                    // with no friends it shows the invitation hint.
                    MetaText(if (friends == null) t("読み込み中…") else t("まだいません。コードを送り合ってフレンドになりましょう。"), color = Birch.faint)
                }
                ok.forEach { f ->
                    // フレンド行は長押しでメニューを表示する。
                    var menu by remember(f.userId) { mutableStateOf(false) }
                    // The Box gives the DropdownMenu an anchor at the row, so the menu opens over
                    // that friend's row.
                    Box(contentAlignment = Alignment.TopStart) {
                        // A long press opens the menu. The trailing label only reflects its state
                        // and has no click handler of its own.
                        FriendRow(f, onLongClick = { menu = true }, trailing = {
                            Text(
                                if (menu) t("詳細を閉じる") else t("詳細"),
                                color = Birch.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            )
                        })
                        // Tapping outside or pressing back closes the menu without an action.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.background(Birch.card)) {
                            DropdownMenuItem(
                                text = { Text(t("ブロック率を下げる")) },
                                onClick = {
                                    act({ lowerTrust(f.userId) }, t("{name}さんのブロック率を下げました", "name" to f.name))
                                    menu = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(t("ブロック率を上げる")) },
                                onClick = {
                                    act({ raiseTrust(f.userId) }, t("{name}さんのブロック率を上げました", "name" to f.name))
                                    menu = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(t("ブロック率を標準に戻す")) },
                                onClick = {
                                    act({ clearTrust(f.userId) }, t("{name}さんを標準に戻しました", "name" to f.name))
                                    menu = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(t("フレンドから削除"), color = Birch.signal) },
                                onClick = {
                                    act({ removeFriendFromList(f) }, t("フレンドから削除しました"))
                                    menu = false
                                },
                            )
                        }
                    }
                }
            }
            // Space at the bottom so the last card does not touch the end of the scroll area.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** 申請誘導 URL。ベース URL が空なら telvilio:// にフォールバックする。 */
fun friendInviteUrl(code: String): String =
    "https://invite.example".trimEnd('/').takeIf { it.isNotBlank() }?.let { "$it/f/$code" }
        ?: "telvilio://friend/$code"

/** フレンド1行: アバター・名前・行末の内容。onLongClick があれば長押しに反応する。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FriendRow(
    f: Friend,
    onLongClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit,
) {
    // Remembered so the same interaction source is used across recompositions of the row.
    val interaction = remember { MutableInteractionSource() }
    // The gesture is only attached when onLongClick is given. The empty onClick and null
    // indication mean a tap does nothing and shows no ripple.
    val gesture = when {
        onLongClick != null -> Modifier.combinedClickable(
            interactionSource = interaction, indication = null, onClick = {}, onLongClick = onLongClick,
        )
        else -> Modifier
    }
    // The gesture comes before the padding, so the touch area includes the vertical padding.
    Row(Modifier.fillMaxWidth().then(gesture).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The avatar gets a Player built from the friend's ID, name and av fields.
        Avatar(Player(id = f.userId, name = f.name, av = f.av), 36.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1 lets the name take the remaining width, which pushes the trailing content to
        // the end of the row.
        Text(f.name, color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        trailing()
    }
}
