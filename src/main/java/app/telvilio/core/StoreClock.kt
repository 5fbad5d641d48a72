package app.telvilio.core

/** Wall-clock time source in milliseconds. */
internal object StoreClock : () -> Long {
    /**
     * Any () -> Long can take its place where one is accepted.
     */
    override fun invoke(): Long = currentTimeMillis()
}
