package app.telvilio.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.telvilio.core.I18nDict

/** Resolve translations at call time (lang + dict). */
object I18n {
    private const val PREFS = "telvilio_lang"
    private var prefs: SharedPreferences? = null
    /** Currently selected language. Reactive (Compose state) so a change retriggers t(). */
    var lang by mutableStateOf(Lang.AUTO); private set
    fun init(ctx: Context) {
        // Runs once; later calls, even with another Context, keep the first prefs and the already
        // loaded language.
        if (prefs != null) return
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unrecognised stored key falls back to AUTO.
        lang = Lang.entries.firstOrNull { it.key == prefs?.getString("lang", null) } ?: Lang.AUTO
        // Load the base dictionary once, then preload every other language's dictionary
        // except ja and en; load failures are ignored.
        if (I18nDict.size == 0) {
            runCatching { ctx.assets.open("i18n.js").bufferedReader().use { I18nDict.load(it.readText()) } }
        }
        for (l in I18nDict.LANGS) {
            if (l != "ja" && l != "en" && I18nDict.size(l) == 0) {
                runCatching { ctx.assets.open("i18n-$l.js").bufferedReader().use { I18nDict.load(it.readText(), l) } }
            }
        }
    }
    /** Persist a user selection. */
    fun set(l: Lang) {
        lang = l
        // Before init prefs is null, so the pick applies for this run but is not saved.
        prefs?.edit()?.putString("lang", l.key)?.apply()
    }
    /** The resolved language code: the explicit pick, else auto-detect from the OS locale. */
    val code: String get() = when (lang) {
        // Under Robolectric pin "ja"; elsewhere detect from the OS locale, falling back to "en".
        Lang.AUTO -> if (app.telvilio.android.data.isRobolectric()) "ja" else I18nDict.fromLocale(java.util.Locale.getDefault().language) ?: "en"
        else -> lang.key
    }
    /**
     * Both compare the resolved code, so AUTO counts as whichever language detection picked.
     */
    val isEn: Boolean get() = code == "en"
    val isJa: Boolean get() = code == "ja"
}
