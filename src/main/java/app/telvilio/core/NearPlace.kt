package app.telvilio.core

/** 一个「附近场所」：场所 + 距离(米)。 */
data class NearPlace(val place: SavedPlace, val meters: Int)
