/*
 * Shows the accept and reject actions for an incoming friend request as two tappable bold labels.
 * Accept calls the API through app.call and handles the result itself. Reject hands the removal
 * call and its message to the caller-supplied act.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.ApiClient
import app.telvilio.core.Friend

// 承認・拒否アクションを受信側「申請」の行の末尾に並べるスロット
@Composable
internal fun RowScope.FriendRowActions(
    app: AppStore,
    f: Friend,
    act: (suspend ApiClient.() -> Unit, String) -> Unit,
    reload: MutableIntState,
) {
    Text(t("承認"), modifier = Modifier.clickableNoRipple {
        // On success the event is tracked, a toast names the friend, and the shared reload counter
        // is bumped. On failure only a toast is shown and reload is left alone.
        app.call({ acceptFriendRequest(f) }) { result ->
            if (result.isSuccess) {
                app.track("friend_accept")
                app.showToast(t("{name}さんとフレンドになりました", "name" to f.name)); reload.intValue++
            } else app.showToast(t("つながりませんでした"))
        }
    }.padding(8.dp), color = Birch.green, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Text(t("拒否"), modifier = Modifier.clickableNoRipple {
        // Reject goes through act rather than app.call, so handling the result and showing the
        // message are left to act.
        act({ removeFriendFromRequests(f) }, t("申請を断りました"))
    }.padding(8.dp), color = Birch.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
