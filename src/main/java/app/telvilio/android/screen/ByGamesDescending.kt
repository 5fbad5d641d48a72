/*
 * Orders map entries holding PairRecord values by g, largest first, by comparing o2 before o1.
 */
package app.telvilio.android.screen

import app.telvilio.core.PairRecord
import java.util.Comparator

class ByGamesDescending<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        ((o2 as Map.Entry<*, *>).value as PairRecord).g,
        ((o1 as Map.Entry<*, *>).value as PairRecord).g,
    )
}
