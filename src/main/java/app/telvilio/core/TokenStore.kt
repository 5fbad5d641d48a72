package app.telvilio.core

/** Where the API client keeps its tokens; saving null signs out. */
interface TokenStore {
    fun load(): Tokens?
    fun save(tokens: Tokens?)
}
