/*
 * Holds a latitude/longitude pair, either of which may be null, and a list of names.
 */
package app.telvilio.android.screen

internal class Here(val lat: Double?, val lng: Double?, val names: List<String>)
