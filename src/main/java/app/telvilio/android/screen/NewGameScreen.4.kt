package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.Group
import app.telvilio.core.Session

/** Horizontally scrolling row of crew chips; the chip matching the session's group is highlighted. */
@Composable
private fun CrewChips(
    groups: List<Group>,
    sessionGroupId: String?,
    onPick: (Group?) -> Unit,
) {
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

private fun pickCrew(
    store: AppStore,
    nav: Nav,
    session: Session,
    g: Group,
) {
    // Compared before anything is changed, so every later branch acts on the crew that was
    // attached when the chip was tapped.
    val changed = session.groupId != g.id
    store.dropDraft(session.id)
    // Only a session with no recorded games is edited in place. Once games exist, switching crew
    // closes it and starts a new one.
    val hasGames = store.state.games.any { it.sessionId == session.id }
    if (!hasGames) {
        // Picking the already attached crew detaches it again.
        store.mutate { st ->
            val i = st.state.sessions.indexOfFirst { it.id == session.id }
            // If the session is no longer stored, nothing is written.
            if (i >= 0) {
                // Built from the passed-in session, not the stored entry. A new crew replaces the
                // roster and empties rest; a detach keeps both.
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
    // With games recorded, tapping the attached crew does nothing rather than detaching it.
    if (!changed) return
    store.mutate { st -> st.closeSession(session.id) }
    val fresh = store.startSession(g.memberIds, session.kind, session.place, g.id)
    // Replaced rather than pushed, so back does not return to the closed session.
    nav.replace(Screen.NewGame(fresh.id))
}
