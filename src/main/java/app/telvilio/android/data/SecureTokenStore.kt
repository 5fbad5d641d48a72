package app.telvilio.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.telvilio.core.TokenStore
import app.telvilio.core.Tokens

/**
 * Tokens in the Keystore-backed EncryptedSharedPreferences. Falls back to plain prefs
 * if the encrypted prefs can't be created.
 */
class SecureTokenStore(context: Context) : TokenStore {
    /**
     * Any failure building the key or the encrypted file switches to the plain "telvilio_token"
     * file. Tokens saved in one file are not read from the other.
     */
    private val prefs: SharedPreferences = runCatching {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context,
            "telvilio_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse { context.getSharedPreferences("telvilio_token", Context.MODE_PRIVATE) }

    override fun load(): Tokens? {
        // Both access and refresh must be present, otherwise no tokens load. A missing uid loads
        // as empty.
        val access = prefs.getString("access", null) ?: return null
        val refresh = prefs.getString("refresh", null) ?: return null
        val uid = prefs.getString("uid", "") ?: ""
        return Tokens(access, refresh, uid)
    }
    override fun save(tokens: Tokens?) {
        prefs.edit {
            if (tokens == null) { remove("access"); remove("refresh"); remove("uid") }
            else { putString("access", tokens.accessToken); putString("refresh", tokens.refreshToken); putString("uid", tokens.userId) }
        }
    }
}
