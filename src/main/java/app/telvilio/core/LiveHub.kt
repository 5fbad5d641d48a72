package app.telvilio.core

/** Merges two op lists, deduplicating by seq (entries from [a] win), sorted by seq. */
fun mergeOps(a: List<LiveOp>, b: List<LiveOp>): List<LiveOp> {
    val m = LinkedHashMap<Int, LiveOp>()
    // Within [a], a later entry with the same seq overwrites an earlier one.
    for (o in a) m[o.seq] = o
    for (o in b) if (!m.containsKey(o.seq)) m[o.seq] = o
    return m.values.sortedBy { it.seq }
}
