/*
 * Adapts a per-item content type function to an index by reading items[index].
 */
package app.telvilio.android.screen

import kotlin.jvm.internal.Lambda

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
