/*
 * Keeps tokens in one field: save overwrites it, including with null, and load returns it.
 */
package app.telvilio.core

class InMemoryTokenStore(private var current: Tokens? = null) : TokenStore {
    override fun load(): Tokens? = current
    override fun save(tokens: Tokens?) { current = tokens }
}
