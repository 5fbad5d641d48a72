package app.telvilio.android.data

/**
 * Sandbox product gate.
 */
object Billing {
    const val PRODUCT_PRO = "telvilio_pro"

    /** A fresh sandbox crew token. */
    fun crewTokenStub(): String = "sandbox-crew-${System.currentTimeMillis()}"

    /** Mint a fresh sandbox Pro purchase. Returns true if the entitlement was granted. */
    suspend fun purchaseProStub(sync: SyncService): Boolean {
        // Millisecond timestamp, so ids from separate calls normally differ.
        val txId = "sandbox-${System.currentTimeMillis()}"
        // A successful redeem returns true without querying the entitlement.
        return if (sync.redeemGoogle(txId, PRODUCT_PRO)) {
            true
        } else {
            // Redeem did not succeed — fall back to the current entitlement.
            sync.entitlement()
        }
    }
}
