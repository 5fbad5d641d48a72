package app.telvilio.android.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.Seg
import app.telvilio.android.ui.Segmented
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.android.ui.tc
import app.telvilio.core.RULE0

// Shows a session's rules and lets the player change them.
@Composable fun RulesCard(app: AppStore, sid: String) {
    // Nothing is drawn when neither a session nor a pending one exists for sid.
    val s = app.sessionOrPending(sid) ?: return
    val exhib = s.exhib
    val open = remember { mutableStateOf(false) }
    val rr = s.rules ?: RULE0
    // A misses or turns value of 0 means no limit, so the summary names that case instead of
    // showing 0.
    val summary = listOf(
        t("{n}点", "n" to rr.goal),
        if (rr.misses > 0) t("{n}ミス失格", "n" to rr.misses) else t("失格なし"),
        if (rr.turns > 0) t("{n}ターン", "n" to rr.turns) else t("ターン制限なし"),
    ).joinToString(t("・")) + (if (exhib) t("・成績に反映しない") else "")
    Card {
        Row(modifier = Modifier.fillMaxWidth().clickableNoRipple { open.value = !open.value }, verticalAlignment = Alignment.CenterVertically) {
            Text(t("ルール"), color = Birch.ink, fontWeight = FontWeight.Black, fontSize = 15.sp)
            Spacer(Modifier.width(10.dp))
            Text(summary, modifier = Modifier.weight(1f), color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(if (open.value) t("閉じる") else t("変更"), color = Birch.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        if (open.value) {
            // Each entry holds a label, its value options, and the current value paired with the
            // setter that stores a choice.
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
                    Text(tc(label, "rule"), modifier = Modifier.width(76.dp), color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Option values go to Segmented as strings and come back through toInt, so
                    // each key must be a plain integer string. The current value is matched the
                    // same way.
                    Segmented(ops.map { Seg(it.first.toString(), t(it.second)) }, binding.first.toString(), { binding.second(it.toInt()) }, fill = true)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t("成績"), modifier = Modifier.width(76.dp), color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The "off" key means the match is an exhibition, so choosing it calls setExhib
                // with true.
                Segmented(listOf(Seg("on", t("反映する")), Seg("off", t("反映しない"))), if (exhib) "off" else "on", { v -> app.mutate { it.setExhib(sid, v == "off") } })
            }
            Spacer(Modifier.height(12.dp))
            Text(
                (if (exhib) t("この試合はレーティング・勝率・ランキングに入りません。") else "") +
                    t("超えたら{n}点に戻る。", "n" to rr.goal / 2) +
                    (if (rr.turns > 0) t("{n}ターンで決着しなければ最多得点の勝ち（同点は延長）。", "n" to rr.turns) else "") +
                    (if (sid != "new") t("この練習の次の試合から使います。") else ""),
                color = Birch.faint, fontSize = 12.5.sp, lineHeight = 19.sp,
            )
        }
    }
}
