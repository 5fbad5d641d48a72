/*
 * Turns a per-item key function into a lookup by index over items.
 */
package app.telvilio.android.screen

import kotlin.jvm.internal.Lambda

class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = key(items[index])
}
