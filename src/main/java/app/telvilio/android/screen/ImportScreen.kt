/*
 * Lets the user paste a score sheet's copied text, read it into an import plan, preview that plan,
 * and import it into the store as a session. The read button runs parseMM on the pasted text and
 * keeps the parsed id. It then builds a plan with buildImport only when parsing found sets. The
 * resulting plan state controls whether the preview card and the import button appear. Importing
 * calls importMM inside store.mutate and then goes either to the created session or back.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.t
import app.telvilio.core.DateUtil
import app.telvilio.core.ImportPlan
import app.telvilio.core.Session
import app.telvilio.core.buildImport
import app.telvilio.core.parseMM

@Composable
fun ImportScreen(store: AppStore, nav: Nav) {
    // These three values survive recomposition but are lost when the screen leaves composition, so
    // navigating away discards the pasted text and the preview.
    var text by remember { mutableStateOf("") }
    var plan by remember { mutableStateOf<ImportPlan?>(null) }
    // The parsed id is stored separately because importMM takes it as its own argument alongside
    // the plan.
    var parsedId by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        TopBar(t("スコアシートを取り込む"), onBack = { nav.back() })

        Column(Modifier.padding(horizontal = 16.dp)) {

            Card {
                CardTitle(t("モルックマニアのスコアシート"))
                MetaText(t("モルックマニアでスコアシートを開き、画面の文字をすべてコピーして、下に貼り付けてください。"))
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Birch.cardAlt)
                        .border(1.dp, Birch.line, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        textStyle = TextStyle(color = Birch.ink, fontSize = 13.sp),
                        cursorBrush = SolidColor(Birch.green),
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The Box stacks its children, so this placeholder is drawn over the empty
                    // text field and disappears as soon as any character is typed.
                    if (text.isEmpty()) {
                        Text(t("ここに貼り付け"), color = Birch.faint, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                PrimaryButton(t("読み取る")) {
                    // Every press parses the text again from scratch. If nothing parses into sets,
                    // plan is set to null, which hides any earlier preview instead of leaving a
                    // stale one.
                    val p = parseMM(text)
                    parsedId = p.id
                    plan = if (p.sets.isNotEmpty()) buildImport(p) else null
                }
            }
            Spacer(Modifier.height(12.dp))

            // Copying the delegated state into a local val lets the null check smart-cast it to a
            // non-null ImportPlan.
            val p = plan
            if (p != null) {
                Card {
                    // Only sets with a winner are counted, so a plan of three sets where one has
                    // no winner is titled with 2.
                    CardTitle(t("読み取り結果（{n}セット）", "n" to p.sets.count { it.winner != null }))
                    for (set in p.sets) {
                        Text(t("第{n}セット", "n" to set.no), color = Birch.ink, fontWeight = FontWeight.Black, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp))
                        set.teams.forEachIndexed { i, tm ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                                Text(
                                    "${tm.name}（${tm.members.joinToString("・")}）" ,
                                    modifier = Modifier.weight(1f),
                                    color = Birch.ink,
                                    fontSize = 13.sp,
                                )
                                // getOrNull lets a scores list shorter than the team list show a
                                // blank score instead of throwing.
                                val s = set.scores.getOrNull(i)
                                // The winner field is compared against the team's position in the
                                // list, so winner == 0 highlights the first team's score in green.
                                Text(s?.toString() ?: "", color = if (set.winner == i) Birch.green else Birch.muted, fontWeight = FontWeight.Black, fontSize = 15.sp)
                            }
                        }
                    }
                    if (p.warnings.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        for (w in p.warnings) Text("・$w", color = Birch.signal, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The label uses the same winner-only count as the title. The button is disabled
                // when no set has a winner.
                PrimaryButton(t("{n}セットを取り込む", "n" to p.sets.count { it.winner != null }), enabled = p.sets.any { it.winner != null }) {
                    // The result is captured in a local var because it is produced inside the
                    // mutate lambda and is read only after mutate returns.
                    var created: Session? = null
                    store.mutate { st ->
                        created = st.importMM(p, parsedId, emptyMap(), emptyMap(), emptyMap(), DateUtil.todayKey(), "")
                    }
                    val session = created
                    // A null result from importMM sends the user back instead of opening a session
                    // view.
                    if (session != null) nav.replace(Screen.SessionView(session.id)) else nav.back()
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
