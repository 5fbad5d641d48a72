package app.telvilio.core

/** Crew plan tiers: member cap, prices in yen and the Google Play product. */
enum class CrewTier(val id: String, val cap: Int, val monthlyYen: Int, val yearlyYen: Int, val googleProduct: String) {
    S("s", 10, 1980, 19800, "crew_s"),
    M("m", 30, 4980, 49800, "crew_m"),
    L("l", 100, 12800, 128000, "crew_l");

    companion object {
        /** The smallest tier that holds [members], or null when none does. */
        fun fit(members: Int): CrewTier? = entries.firstOrNull { members <= it.cap }
    }
}
