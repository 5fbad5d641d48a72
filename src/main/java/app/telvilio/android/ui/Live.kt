/*
 * Compose pieces for sharing a live match. LiveShareSheet wraps LiveShareContent, which shows the
 * match URL as a QR code through QrImage and qrBitmap, and hands a text message to shareText for
 * the Android share chooser. The caller's url and failed values pick one of three states: a
 * non-null url shows the QR code, a null url with failed set shows a retry prompt, and anything
 * else shows a placeholder. LiveBadge and ToastPill are small independent indicators.
 */
package app.telvilio.android.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telvilio.android.theme.Birch
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Minimal QR generator: one pixel per module, ink on white. */
fun qrBitmap(text: String): ImageBitmap {
    // Passing 0 for both width and height makes ZXing return the matrix at its natural size: one
    // cell per module, plus the one-module quiet zone set by the MARGIN hint. A version 1 code (21
    // modules) therefore comes back as 23×23.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    val w = matrix.width; val h = matrix.height
    val ink = Birch.ink.toArgb(); val bg = Color.White.toArgb()
    // The pixels are filled row by row: x = i % w and y = i / w. With w = 23, i = 47 gives x = 1
    // and y = 2.
    val pixels = IntArray(w * h) { i -> if (matrix[i % w, i / w]) ink else bg }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** Pixel-sharp QR matrix image (no filtering). */
@Composable
fun QrImage(data: String, size: Dp = 200.dp) {
    // Keyed on data, so the QR is only re-encoded when the data changes, not on every
    // recomposition.
    val bmp = remember(data) { qrBitmap(data) }
    // The bitmap is only a few dozen pixels wide and is scaled up to fill size. FilterQuality.None
    // keeps the module edges hard instead of blurring them, which would make the code harder to
    // scan.
    Image(bitmap = bmp, contentDescription = "QR",
        modifier = Modifier.size(size), filterQuality = FilterQuality.None)
}

/** "Live" indicator: green dot with label. */
@Composable
fun LiveBadge() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 99.dp corner radius is more than half of the 7.dp side, so the clip draws a full
        // circle.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(99.dp)).background(Birch.green))
        Spacer(Modifier.width(4.dp))
        Text(t("ライブ"), color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

/**
 * The chooser is opened with a null title. FLAG_ACTIVITY_NEW_TASK lets startActivity work even
 * when ctx is not an Activity context.
 */
fun shareText(ctx: Context, text: String) {
    val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
    ctx.startActivity(Intent.createChooser(i, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** 試合を共有 — fully expanded bottom sheet with QR and share link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveShareSheet(url: String?, failed: Boolean, onRetry: () -> Unit, onClose: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe or a tap outside the sheet calls onClose. The sheet stays on screen until the caller
    // removes it from composition.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = Birch.cream) {
        LiveShareContent(url, failed, onRetry)
    }
}

/** QR code (or retry / "preparing" placeholder) + share-link button.
    On failure it shows "共有できませんでした" with a もう一度 retry
    that calls onRetry(). */
@Composable
fun LiveShareContent(url: String?, failed: Boolean, onRetry: () -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
        Text(t("試合を共有"), color = Birch.ink, fontWeight = FontWeight.Black, fontSize = 22.sp)
        Spacer(Modifier.height(4.dp))
        MetaText(t("QRを読むと、この試合をいっしょに見て入力できます。"))
        Spacer(Modifier.height(16.dp))
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Birch.card).padding(20.dp),
            contentAlignment = Alignment.Center) {
            // The url branch is checked first, so a valid url shows the QR code even while failed
            // is true. All three branches are 220.dp tall, so the card keeps the same height when
            // the state changes.
            if (url != null) {
                QrImage(url, 220.dp)
            } else if (failed) {
                Column(Modifier.height(220.dp), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(t("共有できませんでした"), color = Birch.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(t("電波を確認して、もう一度お試しください。\n記録はこの端末で続けられます。"),
                        color = Birch.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Text(t("もう一度"), color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                        modifier = Modifier.clickableNoRipple(onRetry).padding(8.dp))
                }
            } else {
                Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                    Text(t("準備中…"), color = Birch.faint, fontSize = 14.sp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The button stays disabled until url is non-null. The url?.let inside the lambda repeats
        // that same check. The url is passed under the key "url", which matches the {url}
        // placeholder in the message text.
        PrimaryButton(t("リンクを送る"), enabled = url != null,
            onClick = { url?.let { shareText(ctx, t("モルスタの試合に参加: {url}", "url" to it)) } })
    }
}

/** Dark pill-shaped toast. */
@Composable
fun ToastPill(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the clip and background, so any padding or offset it
    // carries sits outside the dark pill.
    Box(
        modifier.clip(RoundedCornerShape(999.dp)).background(Birch.ink)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart,
    ) { Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp) }
}
