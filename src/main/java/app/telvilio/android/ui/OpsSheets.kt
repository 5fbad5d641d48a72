/*
 * Builds the app's modal bottom sheets: feedback, the Pro offer, the update prompt, account
 * deletion and a generic choice list. Each sheet wraps its body in a ModalBottomSheet that opens
 * fully and skips the half-open state. The feedback, update and delete bodies are separate
 * composables that hold no sheet state, so they can also be drawn outside a sheet. User actions
 * leave only through callbacks. Only ChoiceSheet closes itself, by calling onClose after an item
 * runs, and the update and delete sheets can refuse dismissal while force or deleting is true.
 */
package app.telvilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.screen.SheetItem
import app.telvilio.android.theme.Birch

/**
 * Hard cap on the feedback text. Every edit is cut to this length, and it is the right-hand number
 * in the counter.
 */
const val FEEDBACK_MAX = 1000

/**
 * Feedback categories. The key is what onSend receives as kind, and FeedbackContent's default
 * initialKind "idea" matches the first key.
 */
val FEEDBACK_KINDS = listOf(
	Seg("idea", "アイデア"),
	Seg("bug", "不具合"),
	Seg("other", "その他"))

/**
 * Label and description pairs shown in the delete sheet, one bulleted row each, in this order.
 * Both strings go through t when drawn.
 */
private val DELETED = listOf(
	"同期した記録" to "サーバーに預けている試合・選手のデータ",
	"プロフィールとフレンド" to "名前・アイコン・フレンド（申請中も）",
	"サークルの所属" to "名簿のあなたの名前は「退会したメンバー」になります",
	"ライブ試合の参加" to "ほかに見る人がいない試合は消えます",
	"通知の宛先と Pro の権利" to "ストアの定期購入はストアで解約してください")

@Composable private fun SheetTitle(s: String) =
	Text(s, color = Birch.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)

@Composable private fun FieldLabel(s: String) =
	Text(s, color = Birch.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
		modifier = Modifier.padding(bottom = 8.dp))

/**
 * The whole padded strip is tappable because the padding comes after clickableNoRipple in the
 * modifier chain.
 */
@Composable private fun SheetTextButton(s: String, onClick: () -> Unit) {
	Box(Modifier.fillMaxWidth().clickableNoRipple(onClick).padding(vertical = 14.dp),
		contentAlignment = Alignment.Center) {
		Text(s, color = Birch.muted, fontSize = 15.sp, fontWeight = FontWeight.Bold)
	}
}

/// フィードバック送信。
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun FeedbackSheet(
	installId: String,
	onSend: (kind: String, text: String, rating: Int?) -> Unit,
	onCopyInstallId: () -> Unit,
	onClose: () -> Unit,
) {
	// skipPartiallyExpanded = true means the sheet moves straight between fully open and hidden.
	ModalBottomSheet(
		onDismissRequest = onClose,
		sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
		containerColor = Birch.cream,
	) { FeedbackContent(installId, onSend, onCopyInstallId, onClose) }
}

/// 中身のみ（シート寸法を持たない）。
@Composable fun FeedbackContent(
	installId: String,
	onSend: (kind: String, text: String, rating: Int?) -> Unit,
	onCopyId: () -> Unit,
	onClose: () -> Unit,
	initialKind: String = "idea",
	initialText: String = "",
	initialRating: Int? = null,
) {
	// remember has no keys, so the initial* arguments are read only on first composition. Passing
	// new initial values later does not reset a draft in progress.
	var kind by remember { mutableStateOf(initialKind) }
	var text by remember { mutableStateOf(initialText) }
	var rating by remember { mutableStateOf(initialRating) }
	val clipboard = LocalClipboardManager.current
	Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
		verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		SheetTitle(t("ご意見・不具合の報告"))
		Spacer(Modifier.height(14.dp))
		// The Seg list is rebuilt with translated labels on each recomposition, but selection is
		// matched by key, so it survives a language change.
		Segmented(FEEDBACK_KINDS.map { Seg(it.key, t(it.label)) }, kind, { kind = it })
		Spacer(Modifier.height(16.dp))
		FieldLabel(t("内容"))
		Box(Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp))
			.background(Birch.card).padding(horizontal = 14.dp, vertical = 13.dp),
			contentAlignment = Alignment.TopStart) {
			// Input over the cap is truncated rather than rejected: pasting 1,200 characters keeps
			// the first 1,000.
			BasicTextField(value = text,
				onValueChange = { text = it.take(FEEDBACK_MAX) },
				textStyle = TextStyle(color = Birch.ink, fontSize = 15.sp),
				cursorBrush = SolidColor(Birch.green),
				modifier = Modifier.fillMaxSize())
			// The placeholder sits over the field only while text is empty, so a single space
			// already hides it.
			if (text.isEmpty())
				Text(t("気づいたこと、ほしい機能など"), color = Birch.faint, fontSize = 15.sp)
		}
		// The counter counts the raw text, spaces included. For example, "  hi" shows 4/1000
		// although only "hi" would be sent.
		Text("${text.length}/$FEEDBACK_MAX", color = Birch.muted, fontSize = 12.sp,
			textAlign = TextAlign.End,
			modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
		Spacer(Modifier.height(8.dp))
		FieldLabel(t("満足度（任意）"))
		// 同じ評価をもう一度選ぶと解除
		RatingChips(rating) { v -> rating = if (v == rating) null else v }
		Spacer(Modifier.height(18.dp))
		// The button is enabled only when the text has a non-space character, and onSend gets the
		// trimmed text, so the text sent is never empty. Nothing here clears the draft or closes
		// the sheet after sending.
		PrimaryButton(t("送る"), enabled = text.isNotBlank()) {
			onSend(kind, text.trim(), rating)
		}
		SheetTextButton(t("閉じる"), onClose)
		Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
			verticalAlignment = Alignment.CenterVertically) {
			Text(t("端末ID {id}", "id" to installId),
				color = Birch.faint, fontSize = 11.sp)
			Spacer(Modifier.width(8.dp))
			Text(t("コピー"), color = Birch.green, fontSize = 11.sp, fontWeight = FontWeight.Bold,
				modifier = Modifier.clickableNoRipple {
					// The clipboard is written before onCopyId runs, so the callback runs after
					// the copy has been made.
					clipboard.setText(AnnotatedString(installId))
					onCopyId()
				}.padding(4.dp))
		}
	}
}

/**
 * Draws five pill chips, where chip n shows n stars and is highlighted when it equals rating; a
 * null rating highlights none. Choosing or clearing a rating is left to onSelect.
 */
@Composable private fun RatingChips(rating: Int?, onSelect: (Int) -> Unit) {
	Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
		for (n in 1..5) {
			val on = n == rating
			Box(Modifier.clip(RoundedCornerShape(999.dp))
				.background(if (on) Birch.green else Birch.cardAlt)
				.clickable { onSelect(n) }
				.padding(horizontal = 10.dp, vertical = 9.dp),
				contentAlignment = Alignment.TopStart) {
				Text("★".repeat(n), color = if (on) Color.White else Birch.muted,
					fontSize = 13.sp, fontWeight = FontWeight.Bold)
			}
		}
	}
}

/// Pro の案内。申し込みも閉じるも呼び出し側がシートを閉じる。
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun PaywallSheet(onBuy: () -> Unit, onClose: () -> Unit) {
	// Swiping the sheet away also calls onClose, so the caller hides it on every exit path.
	ModalBottomSheet(
		onDismissRequest = onClose,
		sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
		containerColor = Birch.cream,
	) {
		Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
			verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			SheetTitle(t("モルスタ Pro"))
			Spacer(Modifier.height(4.dp))
			MetaText(t("詳しい成績・比較"))
			Spacer(Modifier.height(16.dp))
			PrimaryButton(t("{tier} を申し込む", "tier" to "Pro"), onClick = onBuy)
			SheetTextButton(t("閉じる"), onClose)
		}
	}
}

/// 強制アップデートは下スクロールや戻るでも閉じさせない。
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun UpdateSheet(force: Boolean, onOpen: () -> Unit, onLater: () -> Unit) {
	// When force is true the veto blocks only the move to Hidden, so dragging down snaps back
	// while other state changes are still allowed.
	val state = rememberModalBottomSheetState(
		skipPartiallyExpanded = true,
		confirmValueChange = { !force || it != SheetValue.Hidden })
	// A forced update is held open three ways: the state veto, onDismissRequest ignoring taps
	// outside the sheet, and back press being turned off.
	ModalBottomSheet(
		onDismissRequest = { if (!force) onLater() },
		sheetState = state,
		containerColor = Birch.cream,
		properties = ModalBottomSheetProperties(shouldDismissOnBackPress = !force)) {
		UpdateContent(force, onOpen, onLater)
	}
}

/// 中身のみ（シート寸法を持たない）。
@Composable fun UpdateContent(force: Boolean, onOpen: () -> Unit, onLater: () -> Unit) {
	// The extra bottom padding in the forced case makes up for the missing "later" button.
	Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp,
		bottom = if (force) 28.dp else 16.dp),
		verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		SheetTitle(t("新しい版があります"))
		Spacer(Modifier.height(4.dp))
		MetaText(if (force)
			t("この版は使えなくなりました。ストアで新しい版にしてください。")
			else t("ストアで新しい版にできます。"))
		Spacer(Modifier.height(16.dp))
		PrimaryButton(t("ストアを開く"), onClick = onOpen)
		// With force, the store button is the only action, so the content gives no way out.
		if (!force) SheetTextButton(t("あとで"), onLater)
	}
}

/**
 * Like UpdateSheet, this vetoes hiding while deleting, but it leaves the back-press property at
 * its default.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun DeleteAccountSheet(deleting: Boolean, errorMessage: String?,
	onConfirm: () -> Unit, onCancel: () -> Unit) {
	val state = rememberModalBottomSheetState(
		skipPartiallyExpanded = true,
		confirmValueChange = { !deleting || it != SheetValue.Hidden })
	// Dismiss requests are ignored while deleting. Once it clears, they close the sheet as usual.
	ModalBottomSheet(onDismissRequest = { if (!deleting) onCancel() },
		sheetState = state, containerColor = Birch.cream) {
		// The parameters are renamed on the way in: deleting becomes busy, errorMessage becomes
		// error, onConfirm becomes onDelete and onCancel becomes onClose.
		DeleteAccountContent(deleting, errorMessage, onConfirm, onCancel)
	}
}

/// 中身のみ（シート寸法を持たない）。
@Composable fun DeleteAccountContent(busy: Boolean, error: String?,
	onDelete: () -> Unit, onClose: () -> Unit) {
	Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
		verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		SheetTitle(t("アカウントを削除"))
		Spacer(Modifier.height(4.dp))
		MetaText(t("サーバーにある次のデータを消します。元には戻せません。"))
		Spacer(Modifier.height(10.dp))
		for ((label, desc) in DELETED) {
			Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
				Box(Modifier.padding(top = 5.dp).size(7.dp).clip(RoundedCornerShape(99.dp))
					.background(Birch.brass))
				Spacer(Modifier.width(10.dp))
				Column(verticalArrangement = Arrangement.Top) {
					Text(t(label), color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
					Text(t(desc), color = Birch.muted, fontSize = 12.sp)
				}
			}
		}
		Spacer(Modifier.height(10.dp))
		Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
			.background(Birch.card).padding(14.dp), contentAlignment = Alignment.TopStart) {
			Text(t("この端末の記録（試合・選手）は消えずに残ります。アプリはこのまま新しいアカウントで使えます。"),
				color = Birch.ink, fontSize = 13.sp)
		}
		// A null error skips both the message and its spacer. The error can appear together with
		// the busy state, since the two are independent.
		if (error != null) {
			Spacer(Modifier.height(10.dp))
			Text(error, color = Birch.signal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
		}
		Spacer(Modifier.height(16.dp))
		// While busy, the button turns grey and Modifier is passed through then() with no click
		// handler, so onDelete cannot fire again until busy clears.
		Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp))
			.background(if (busy) Birch.line else Birch.signal)
			.then(if (busy) Modifier else Modifier.clickableNoRipple(onDelete))
			.padding(vertical = 15.dp), contentAlignment = Alignment.Center) {
			Text(if (busy) t("削除しています…") else t("削除する"),
				color = if (busy) Birch.faint else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
		}
		// Hiding the cancel button while busy matches the sheet refusing dismissal during
		// deletion.
		if (!busy) SheetTextButton(t("やめる"), onClose)
	}
}

/// 選択肢の一覧シート。項目を押すとその処理を実行してから閉じる。
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ChoiceSheet(title: String, items: List<SheetItem>, onClose: () -> Unit) {
	ModalBottomSheet(
		onDismissRequest = onClose,
		sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
		containerColor = Birch.cream,
	) {
		// verticalScroll comes before padding, so the side and bottom padding scroll with the
		// content and long item lists stay reachable.
		Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
			.padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
			verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			SheetTitle(title)
			Spacer(Modifier.height(8.dp))
			for (item in items) {
				// item.fn runs before onClose in the same tap, so if fn throws, onClose is never
				// reached.
				Row(Modifier.fillMaxWidth().clickableNoRipple { item.fn(); onClose() }.padding(vertical = 12.dp),
					verticalAlignment = Alignment.CenterVertically) {
					// weight(1f) gives the text all the width the row has left, which pushes the
					// check mark to the right edge.
					Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
						Text(item.label, color = if (item.danger) Birch.signal else Birch.ink,
							fontSize = 15.sp, fontWeight = FontWeight.Bold)
						// sub is optional, and a null sub leaves a single-line label.
						item.sub?.let { Text(it, color = Birch.muted, fontSize = 12.sp) }
					}
					// The chosen item carries a check mark.
					if (item.on) Text("✓", color = Birch.green, fontSize = 16.sp, fontWeight = FontWeight.Black)
				}
			}
			SheetTextButton(t("閉じる"), onClose)
		}
	}
}
