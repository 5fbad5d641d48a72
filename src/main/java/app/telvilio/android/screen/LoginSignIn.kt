/*
 * Runs Google sign-in and passes the returned ID token and email to the store's "google" sign-in.
 * Either way the busy flag is cleared, with a toast on success or a translated error message on
 * failure.
 */
package app.telvilio.android.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import app.telvilio.android.AppStore
import app.telvilio.android.data.GoogleLogin
import app.telvilio.android.ui.t

// Google でサインインし、得たトークンでアプリにログインする。
internal suspend fun signInWithGoogle(store: AppStore, ctx: Context, busy: MutableState<Boolean>, error: MutableState<String?>) {
    val signedIn = runCatching { GoogleLogin.signIn(ctx) }
    val acc = signedIn.getOrNull()
    // A null account can come from a thrown exception or from signIn returning null.
    if (acc == null) {
        busy.value = false
        // Only a thrown failure sets an error. A plain null result just stops the spinner and
        // shows no message.
        if (signedIn.isFailure) error.value = t("ログインできませんでした。もう一度お試しください。")
        return
    }
    // The callback runs after the store's sign-in finishes, so busy stays true until then.
    store.signIn("google", acc.idToken, acc.email) { result ->
        result.fold({ busy.value = false; store.showToast(t("ログインしました")) }, { busy.value = false; error.value = t("ログインできませんでした。電波を確認して、もう一度お試しください。") })
    }
}
