package app.telvilio.android.data

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * "Sign in with Google" — Credential Manager (AndroidX) + Google ID SDK. Returns the Google ID
 * token and, when available, the account e-mail.
 */
object GoogleLogin {
    /** False when no client ID is configured. */
    val enabled: Boolean get() = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".isNotBlank()

    class Account(val idToken: String, val email: String?)

    /** Runs the picker. null = the user dismissed it (not an error). Other failures propagate,
     *  and an unexpected credential type throws. */
    suspend fun signIn(context: Context): Account? {
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        val response = try {
            CredentialManager.create(context).getCredential(context, request)
        } catch (_: GetCredentialCancellationException) {
            // Only cancellation maps to null; every other getCredential failure propagates to the
            // caller.
            return null
        }

        val credential = response.credential
        // createFrom expects the Google ID token data, so the credential type is checked first.
        if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val google = GoogleIdTokenCredential.createFrom(credential.data)
            // The credential id is used as the e-mail only when it contains '@'; otherwise email
            // is null.
            return Account(idToken = google.idToken, email = google.id.takeIf { it.contains('@') })
        }
        // Any other credential, including a CustomCredential of another type, ends here.
        throw IllegalStateException("unexpected credential: ${credential.type}")
    }
}
