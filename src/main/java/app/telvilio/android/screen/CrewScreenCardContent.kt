/*
 * Runs the two-stage crew join card, with every stage driven by MutableState holders that the
 * caller owns. While joined is null the card takes an invite code and passes it to connectCrew,
 * which fills joined on success. Once joined is set, the card lists the roster so the user can
 * claim a member through claimMember or join view-only. Both join paths import a crew into the
 * store and pass it to addCrew, then clear joined and code so the card returns to its code stage.
 * busy is set during each network call and disables the submit button and the roster taps.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.Crew
import app.telvilio.core.CrewMember
import app.telvilio.core.Player

import java.util.Locale

@Composable
fun ColumnScope.CrewScreenCardContent(
    app: AppStore,
    joined: MutableState<Crew?>,
    code: MutableState<String>,
    err: MutableState<String?>,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    crews: MutableState<List<Crew>?>,
    qrOf: MutableState<String?>,
) {
    val joinedCrew = joined.value
    if (joinedCrew == null) {
        CardTitle(t("コードで参加"))
        // Input is uppercased with Locale.ROOT and stripped of every character that is not a
        // letter or digit, so "ab-12 c" becomes "AB12C".
        Field(code.value, t("招待コード"), onChange = {
            code.value = it.uppercase(Locale.ROOT).filter { ch -> ch.isLetterOrDigit() }
        })
        Spacer(Modifier.height(12.dp))
        err.value?.let { Text(it, color = Birch.signal, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Cancel clears only mode and err; code and joined keep their values.
            GhostButton(t("やめる"), onClick = { mode.value = ""; err.value = null }, modifier = Modifier.weight(1f))
            // The button is disabled while a request is running or the code is blank, so
            // connectCrew cannot start a second call on top of the first.
            PrimaryButton(if (busy.value) t("確認中…") else t("参加する"), enabled = !busy.value && code.value.isNotBlank(), onClick = {
                connectCrew(app, busy, err, code, joined)
            }, modifier = Modifier.weight(1f))
        }
    } else {
        CardTitle(t("「{name}」の名簿で、あなたはどれですか？", "name" to joinedCrew.name))
        joinedCrew.roster.forEach { m ->
            val taken = m.userId != null
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (taken || busy.value) Modifier else Modifier.clickableNoRipple {
                        claimMember(app, busy, joinedCrew, m, crews, qrOf, mode, err, joined, code)
                    })
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(Player(id = m.pid, name = m.name, av = m.av), size = 32.dp)
                Spacer(Modifier.width(10.dp))
                Text(m.name, modifier = Modifier.weight(1f), color = if (taken) Birch.faint else Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (taken) MetaText(t("参加済み"), color = Birch.faint) else Text("›", color = Birch.faint, fontSize = 20.sp)
            }
        }
        err.value?.let { Text(it, color = Birch.signal, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
        Text(
            t("名簿にいない（見るだけ参加）"),
            color = Birch.green, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clickableNoRipple {
                // View-only join imports joinedCrew with no pid and makes no request, so it ignores
                // busy.
                app.mutate { s -> s.importCrew(joinedCrew) }
                // addCrew opens the invite QR for this crew and clears mode and err before joined
                // is reset below.
                addCrew(crews, qrOf, mode, err, joinedCrew)
                joined.value = null; code.value = ""
                app.track("crew_join", mapOf("members" to joinedCrew.roster.size, "claim" to false))
            }.padding(top = 10.dp),
        )
    }
}

/** 招待コードでサークルに参加し、返ったサークルを名簿選びへ渡す。 */
fun connectCrew(app: AppStore, busy: MutableState<Boolean>, err: MutableState<String?>, code: MutableState<String>, joined: MutableState<Crew?>) {
    // err is cleared up front so an earlier failure message disappears when a new attempt starts.
    busy.value = true; err.value = null
    app.call({ joinCrewByCode(this, code) }) { r ->
        busy.value = false
        // A non-null joined switches the card to its roster stage on the next recomposition.
        r.onSuccess { joined.value = it }
        r.onFailure { err.value = t("参加できませんでした。コードと電波を確認してください。") }
    }
}

/** 名簿の m を自分として受け取り、返ったサークルを手元へ取り込む。 */
fun claimMember(
    app: AppStore, busy: MutableState<Boolean>, joinedCrew: Crew, m: CrewMember, crews: MutableState<List<Crew>?>,
    qrOf: MutableState<String?>, mode: MutableState<String>, err: MutableState<String?>, joined: MutableState<Crew?>, code: MutableState<String>,
) {
    busy.value = true
    app.call({ claimCrewForMember(this, joinedCrew, m) }) { r ->
        busy.value = false
        r.onSuccess {
            // Imports the crew returned by the claim, not joinedCrew, together
            // with the chosen member's pid.
            app.mutate { s -> s.importCrew(it, m.pid) }
            addCrew(crews, qrOf, mode, err, it)
            // Clearing joined and code sends the card back to an empty code stage.
            joined.value = null; code.value = ""
            app.track("crew_join", mapOf("members" to it.roster.size, "claim" to true))
            app.showToast(t("「{name}」に参加しました", "name" to it.name))
        }
        r.onFailure { err.value = t("選べませんでした。もう一度お試しください。") }
    }
}

/** 追加（同じ id は置き換え）して、そのサークルの招待QRを開く */
private fun addCrew(crews: MutableState<List<Crew>?>, qrOf: MutableState<String?>, mode: MutableState<String>, err: MutableState<String?>, c: Crew) {
    // Any crew with the same id is removed and c is appended, so a replaced crew moves to the end:
    // [A, B, C] plus a new B gives [A, C, B]. A null list counts as empty.
    crews.value = (crews.value ?: emptyList()).filterNot { it.id == c.id } + c
    // qrOf holds the id of the crew whose invite QR is shown.
    qrOf.value = c.id
    mode.value = ""
    err.value = null
}
