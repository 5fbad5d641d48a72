/*
 * Draws the rows at the bottom of the "me" screen. Two rows open a bottom sheet by writing a key
 * ("feedback" or "delete") into the shared sheet state. The privacy row opens an external URL.
 */
package app.telvilio.android.screen

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.telvilio.android.data.openUrl
import app.telvilio.android.ui.t

/**
 * Deleting clears delError before opening the sheet, so an earlier failure is not shown again.
 */
@Composable
fun ColumnScope.MeScreenActions(ctx: Context, sheet: MutableState<String?>, delError: MutableState<String?>) {
    // ── ご意見・不具合の報告 ──
    MeRow(t("ご意見・不具合の報告"), "", onClick = { sheet.value = "feedback" })
    Divider()

    // ── プライバシーポリシー ──
    MeRow(t("プライバシーポリシー"), "", onClick = { openUrl(ctx, "https://telvilio.example/privacy") })
    Divider()

    // ── アカウントを削除 ──
    MeRow(t("アカウントを削除"), "", onClick = {
        delError.value = null
        sheet.value = "delete"
    })
}
