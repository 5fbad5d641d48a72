/*
 * Pure helpers for a list of saved places: haversine distance, nearby filtering, add-or-replace
 * and remove by name, distance labels, and a JSON round trip. Every list operation returns a new
 * list, so callers must keep the result. Decoding turns blank or malformed text into an empty
 * list.
 */
package app.telvilio.core

import kotlinx.serialization.builtins.ListSerializer
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Places {

    // 保留三位小数
    private fun r3(v: Double): Double = round(v * 1000) / 1000

    // 球面距离 (haversine)，单位米
    fun distance(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6371000.0
        val rad = PI / 180
        val dLat = (bLat - aLat) * rad
        val dLng = (bLng - aLng) * rad
        val a = sin(dLat / 2).pow(2.0) +
            cos(aLat * rad) * cos(bLat * rad) * sin(dLng / 2).pow(2.0)
        // min(1.0, …) clamps floating-point drift so asin never receives a value above 1.
        return 2 * r * asin(min(1.0, sqrt(a)))
    }

    /**
     * Distances are rounded to whole meters before the within test, so 600.4 m passes the default
     * 600.
     */
    fun near(list: List<SavedPlace>, lat: Double, lng: Double, within: Double = 600.0): List<NearPlace> =
        list.map { p -> NearPlace(p, distance(lat, lng, p.lat, p.lng).roundToInt()) }
            .filter { it.meters <= within }
            .sortedBy { it.meters }

    fun add(list: List<SavedPlace>, name: String, lat: Double, lng: Double): List<SavedPlace> {
        val n = name.trim()
        if (n.isEmpty()) return list
        // The new entry goes first and any entry with the same name is dropped, so re-adding a
        // name moves it to the front with new coordinates.
        return listOf(SavedPlace(n, r3(lat), r3(lng))) + list.filter { it.name != n }
    }

    fun remove(list: List<SavedPlace>, name: String): List<SavedPlace> =
        list.filter { it.name != name }

    fun label(m: Int): String =
        if (m < 1000) "${max(10, (m + 5) / 10 * 10)}m" else "${m / 100 / 10.0}km"

    fun encode(list: List<SavedPlace>): String = AppJson.json.encodeToString(ListSerializer(SavedPlace.serializer()), list)

    fun decode(text: String?): List<SavedPlace> {
        if (text.isNullOrBlank()) return emptyList()
        // Malformed JSON yields an empty list instead of throwing.
        return runCatching { AppJson.json.decodeFromString(ListSerializer(SavedPlace.serializer()), text) }
            .getOrDefault(emptyList())
    }
}
