package app.telvilio.android.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.I18n
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.Session

// Place row shown in the game setup; the kind is appended unless withKind is false.
@Composable fun PlaceRow(ss: Session, withKind: Boolean = true, onTap: () -> Unit) {
    Card(padding = 0.dp) {
        // Clickable is applied before padding, so the padded area also takes taps.
        Row(
            Modifier.fillMaxWidth().clickableNoRipple(onTap).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t("場所"), color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(10.dp))
            // An empty place shows a placeholder instead. The kind is still appended, so the row
            // reads as placeholder plus kind.
            val av = ss.place.ifEmpty { t("未設定") } + (if (withKind) t("・") + t(ss.kind) else "")
            // The faint colour keys off the raw place, not av, so it marks exactly the placeholder
            // case.
            Text(av, color = if (ss.place.isEmpty()) Birch.faint else Birch.muted,
                fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            Text(t("変更"), color = Birch.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Lower-cases the translated kind label unless the UI language is Japanese or German.
private fun kindLc(k: String): String =
    if (I18n.isJa || I18n.code == "de") t(k) else t(k).lowercase()
