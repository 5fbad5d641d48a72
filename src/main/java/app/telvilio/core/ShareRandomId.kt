/*
 * Wraps randomId() as a function object; LiveHub.share passes it to liveCreateOf.
 */
package app.telvilio.core

internal object ShareRandomId : () -> String {
    override fun invoke(): String = randomId()
}
