/*
 * Holds one serializable session record: its date, participating and resting player ids, optional
 * per-session rules, and mutable settings such as closed state and team count.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Every field except id and date has a default, so decoding accepts data where those fields are
 * absent.
 */
@Serializable
data class Session(
    val id: String,
    val date: String,
    val playerIds: MutableList<String> = mutableListOf(),
    val kind: String = "練習",
    val place: String = "",
    var closed: Boolean = false,
    val groupId: String? = null,
    var how: String = "mix",
    var nTeams: Int = 2,
    val rest: MutableList<String> = mutableListOf(),   // 本場の休み選手
    val rules: Rules? = null,                // 本場ごとのルール
    val exhib: Boolean = false               // 練習試合フラグ
)
