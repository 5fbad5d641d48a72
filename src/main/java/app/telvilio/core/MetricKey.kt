package app.telvilio.core

// ── Metric keys ───────────────────────────────────────────────────────────
//
// [asc] marks keys that are sorted ascending.

enum class MetricKey(val asc: Boolean = false) {
    /**
     * Keys given no argument take asc = false, so only BUST_RATE and MISS_RATE are ascending.
     */
    RATING,
    WIN_RATE,
    PPT,
    HIT_RATE,
    AIM_RATE,
    FIN_RATE,
    ROUTE_RATE,
    CLIFF_RATE,
    SHARE,
    TWELVE,
    /** Bust rate: lower is better (sorted ascending). */
    BUST_RATE(asc = true),
    /** Miss rate: lower is better. */
    MISS_RATE(asc = true),
}
