package app.telvilio.core

/**
 * Only ok is required; need, axes and type default to 0, empty and null.
 */
data class Playstyle(
    val ok: Boolean,
    val need: Int = 0,
    val axes: List<PlayAxis> = emptyList(),
    val type: PlayType? = null,
)
