package app.telvilio.core

/**
 * Wirt-Schnittstelle: AppState lesen, über mutate() ändern,
 * Live-Ereignisse empfangen.
 */
interface LiveHost {
    fun state(): AppState
    /**
     * Changes go through the Store passed to block, not through state().
     */
    fun mutate(block: (Store) -> Unit)
    fun onLiveEvent(e: LiveEvent)
}
