/*
 * Decides whether to show a review prompt. shouldAsk reads the last asked version and time from
 * the store and passes them to the pure decide. markAsked saves both values, so calling it after
 * prompting blocks further prompts for this version.
 */
package app.telvilio.core

/**
 * Review prompt policy. The decision logic is pure; the store persists
 * the last asked version and time.
 */
class ReviewPolicy(
    private val store: TelemetryStore,
    private val version: String,
) {
    fun shouldAsk(finishedGames: Int, flag: Boolean?, nowMs: Long): Boolean =
        decide(
            finishedGames,
            flag,
            store.load(K_VER),
            store.load(K_AT)?.toLongOrNull(),
            version,
            nowMs,
        )

    fun markAsked(nowMs: Long) {
        store.save(K_VER, version)
        store.save(K_AT, nowMs.toString())
    }

    companion object {
        const val MIN_GAMES = 3
        const val INTERVAL_MS = 86_400_000L * 30
        private const val K_VER = "telvilio-review-ver"
        private const val K_AT = "telvilio-review-at"

        /**
         * Only an explicit false flag blocks, and null allows. A matching stored version always
         * blocks. A missing or unparseable time skips the 30-day gap check.
         */
        fun decide(
            finishedGames: Int,
            flag: Boolean?,
            lastVersion: String?,
            lastAtMs: Long?,
            version: String,
            nowMs: Long,
        ): Boolean =
            flag != false &&
                finishedGames >= MIN_GAMES &&
                lastVersion != version &&
                (lastAtMs == null || nowMs - lastAtMs >= INTERVAL_MS)
    }
}
