package app.telvilio.core

import kotlinx.serialization.Serializable

/** One serializable state tree. */
@Serializable
data class AppState(
    val players: MutableList<Player> = mutableListOf(),
    val games: MutableList<Game> = mutableListOf(),
    val sessions: MutableList<Session> = mutableListOf(),
    val seasons: MutableList<Season> = mutableListOf(),
    val groups: MutableList<Group> = mutableListOf(),
    val goals: MutableMap<String, Double> = mutableMapOf(),
    var me: String? = null,
    var demo: Boolean = false,              // running on sample data
    var onboarded: Boolean = false,         // first-launch gate already reached
    var pro: Boolean = false,               // Telvilio PRO entitlement
    var crewPro: Boolean = false,           // CREW PRO bundle
    var remote: Remote? = null,             // co-ownership bundle
    var noticeSeen: String? = null,         // id of the in-app notice last shown
    var noticeClosed: String? = null,       // id of the in-app notice last closed
)
