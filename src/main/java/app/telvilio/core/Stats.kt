/*
 * Holds one player's totals, filled by a single pass in statsFor. That pass creates a fresh
 * instance, raises the counters and per-key maps game by game, and only after the last game sets
 * the rate fields from those totals. Read before that final step, the rate fields still hold their
 * zero defaults.
 */
package app.telvilio.core

/**
 * Everything derivable from the event log, for one player.
 */
class Stats {
    var games = 0
    var wins = 0
    var throws = 0
    var pts = 0
    var teamPts = 0
    var hits = 0
    var miss = 0
    var fouls = 0

    /** Throw counts by points scored; index 12 collects 12 and above. */
    val dist = IntArray(13)
    /**
     * Counts single-pin throws by the pin number recorded on the throw.
     */
    val pinHit = IntArray(13)

    var ppt = 0.0
    var hitRate = 0.0

    var finishes = 0
    var chances = 0
    var finRate = 0.0

    var busts = 0
    var bustRate = 0.0

    var chanceBusts = 0
    var missRate = 0.0
    var elims = 0
    var gameWinners = 0
    var aimRate = 0.0

    var routeRate = 0.0
    var routeN = 0
    var setupN = 0
    var setupOk = 0

    var cliffRate = 0.0
    var share = 0.0
    var breaks = 0
    var breakPins = 0

    /**
     * Stays at 1500 unless a rating table supplies a value for the player.
     */
    var rating = 1500.0

    var singles = 0
    var multi = 0
    var twelve = 0
    var best = 0
    var streak = 0
    var bestHitRun = 0
    var worstMissRun = 0
    var comeback = 0
    var winRate = 0.0
    val aimN = IntArray(13)
    val aimOk = IntArray(13)
    val aimAll = Counter()
    val need14 = Counter()
    val need58 = Counter()
    val need912 = Counter()
    val early = Phase()
    val mid = Phase()
    val late = Phase()
    val cliff = Counter()
    val afterMiss = Counter()
    val afterBust = Counter()
    val first = Counter()
    val second = Counter()
    val close = Counter()
    val order = HashMap<Int, OrderStat>()
    val form = mutableListOf<FormEntry>()
    val partners = HashMap<String, PairRecord>()
    val opps = HashMap<String, PairRecord>()

}
