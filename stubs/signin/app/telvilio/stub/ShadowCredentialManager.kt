// Stand-in for the Google account service behind Credential Manager, which does not run here.
// A Robolectric shadow of the platform CredentialManager (Android 14+), the provider androidx
// Credential Manager calls: every getCredential answers at once with a Google ID-token credential
// of one test account. The sync server's stand-in takes the token as the account's subject.
// Loaded for the tests and tools/start.sh by src/test/resources/robolectric.properties (shadows=).
package app.telvilio.stub

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val google = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(ID_TOKEN).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    companion object {
        const val EMAIL = "test.player@example.com"
        const val ID_TOKEN = "google-test-player"
    }
}
