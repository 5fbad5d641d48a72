/*
 * Stores the saved places list as one encoded string in private shared preferences.
 */
package app.telvilio.android.screen

import android.content.Context
import android.content.SharedPreferences

import app.telvilio.core.Places
import app.telvilio.core.SavedPlace

internal object PlaceBook {
    /**
     * Used as both the preferences file name and the key inside it.
     */
    private const val KEY = "telvilio-places"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE)

    /**
     * A missing entry yields null, which goes straight to Places.decode.
     */
    fun load(ctx: Context): List<SavedPlace> = Places.decode(prefs(ctx).getString(KEY, null))
    fun save(ctx: Context, l: List<SavedPlace>) { prefs(ctx).edit().putString(KEY, Places.encode(l)).apply() }
}
