/*
 * Wraps randomId as a function value returning a new identifier string.
 */
package app.telvilio.core

internal object StoreRandomId : () -> String {
    override fun invoke(): String = randomId()
}
