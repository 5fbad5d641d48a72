/*
 * Content type function that returns null for every item.
 */
package app.telvilio.android.screen

import kotlin.jvm.internal.Lambda

object NoContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
