/*
 * Shows a modal bottom sheet where the user picks a crew plan tier, and provides small helpers
 * that format yen amounts, plan dates and a one-line plan status. The sheet counts members from
 * the plan when there is one, otherwise from the crew. It asks CrewTier.fit for a recommended tier
 * and keeps the user's choice in local state. Tapping a tier card only changes that choice. The
 * button hands the choice to onPick. The caller owns the request and feeds its progress back
 * through busy and error.
 */
package app.telvilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.core.Crew
import app.telvilio.core.CrewPlan
import app.telvilio.core.CrewTier

// 人数プランの契約シート。

/** 金額を 3 桁ごとにカンマで区切る。 */
fun yen(n: Int): String = n.toString().reversed().chunked(3).joinToString(",").reversed()

/** 日時文字列の先頭 10 文字（日付部分）を返す（無ければ空）。 */
fun planDate(iso: String?): String = iso?.take(10).orEmpty()

/** プランの要点を 1 行にする。 */
fun crewPlanLine(p: CrewPlan): String {
    // The tier name is upper-cased so it matches the card labels, which upper-case tier.id.
    val name = p.tier.uppercase()
    // Order matters: an active plan reads as in use even if overSince is set. Only an inactive
    // plan with overSince reads as stopped for exceeding the member limit. Every other case reads
    // as expired.
    val state =
        when {
            p.active -> t("利用中")
            p.overSince != null -> t("人数が上限を超えたため止まっています")
            else -> t("期限が切れています")
        }
    // The plan label and the status are joined with a middle dot into one line.
    return t("サークルプラン {tier}", "tier" to name) + "・" + state
}

/**
 * ModalBottomSheet and its state are experimental Material 3 APIs, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrewPlanSheet(
    crew: Crew,
    busy: Boolean,
    error: String?,
    onPick: (CrewTier) -> Unit,
    onDismiss: () -> Unit,
) {
    // Passing true skips the partially expanded state, so the sheet opens fully.
    val sheetState = rememberModalBottomSheetState(true)
    // Prefers the plan's member count, and falls back to the crew's own count when there is no
    // plan.
    val members = crew.plan?.members ?: crew.members
    val fit = CrewTier.fit(members)
    // remember has no keys, so the initial choice is computed once: the fitted tier, or L when fit
    // returns null. A later change in members does not reset a choice already made.
    var picked by remember { mutableStateOf(fit ?: CrewTier.L) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Birch.cream,
    ) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
        ) {
            Text(t("サークルプラン"), color = Birch.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text(
                t("「{name}」に入っている人が全員 Pro になります。払うのは 1 人だけです。", "name" to crew.name),
                color = Birch.muted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                t("いまのメンバー: {n}人", "n" to members),
                color = Birch.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))

            // One card per tier, in the order CrewTier.entries lists them.
            for (tier in CrewTier.entries) {
                val selected = tier == picked
                // For example, 12 members against a cap of 10 marks the tier too small. The card
                // stays selectable.
                val tooSmall = members > tier.cap
                Column(
                    Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                if (selected) {
                                    // A faint green tint, together with the thicker green border
                                    // below, marks the chosen card.
                                    Birch.green.copy(alpha = 0.08f)
                                } else {
                                    Birch.card
                                },
                            )
                            .border(
                                if (selected) 2.dp else 1.dp,
                                if (selected) Birch.green else Birch.line,
                                RoundedCornerShape(14.dp),
                            )
                            .clickableNoRipple(onClick = { picked = tier })
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // The weighted cap label takes up the spare width, which pushes the badges to
                    // the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tier.id.uppercase(), color = Birch.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.width(8.dp))
                        Text(t("{n}人まで", "n" to tier.cap), color = Birch.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // The recommendation badge appears only on the tier that fit returned, so
                        // no badge shows when fit is null.
                        if (tier == fit) Text(t("おすすめ"), color = Birch.brass, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        if (tooSmall) Text(t("人数が入りません"), color = Birch.faint, fontSize = 12.sp)
                    }
                    Row(verticalAlignment = Alignment.Bottom) {
                        // yen groups digits from the right: 12345 reverses to 54321, chunks into
                        // 543 and 21, joins as 543,21, and reverses back to 12,345.
                        Text(yen(tier.monthlyYen), color = Birch.ink, style = Num.big(24))
                        Text(
                            t("円／月　または {y}円／年", "y" to yen(tier.yearlyYen)),
                            color = Birch.muted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // Any error from the caller appears just above the button.
            if (error != null) {
                Text(error, color = Birch.signal, fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp))
            }
            Spacer(Modifier.height(6.dp))
            // While busy, the button is disabled and shows a progress label. Otherwise it names
            // the chosen tier and passes it to onPick.
            PrimaryButton(
                if (busy) t("申し込み中…") else t("{tier} を申し込む", "tier" to picked.id.uppercase()),
                enabled = !busy,
                onClick = { onPick(picked) },
            )
            Spacer(Modifier.height(10.dp))
            // The grace period in this note is the literal 14, not a value read from the plan.
            Text(
                t("人数はサークルに入っているアカウントで数えます。上限を超えても{d}日間はそのまま使えます。", "d" to 14),
                color = Birch.faint,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
