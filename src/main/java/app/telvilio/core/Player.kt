package app.telvilio.core

import kotlinx.serialization.Serializable

/** Spieler. */
@Serializable
data class Player(
    val id: String,
    val name: String,
    val color: String = "#999999",
    val guest: Boolean = false,
    val mm: String? = null,
    val av: String? = null,
    val link: String? = null,
    val uid: String? = null,
)
