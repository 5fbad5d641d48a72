/*
 * Serializable record of a named place at a latitude and longitude.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class SavedPlace(val name: String, val lat: Double, val lng: Double)
