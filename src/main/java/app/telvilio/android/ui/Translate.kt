package app.telvilio.android.ui

import app.telvilio.core.I18nDict
import app.telvilio.core.isDefaultTeamName

/** Japanese text `ja` -> translation under the active language, interpolating {x} vars. */
fun t(ja: String, vararg vars: Pair<String, Any>): String =
    I18nDict.t(ja, I18n.code, vars.toMap())

/** Same, with a context selecting a different translation. */
fun tc(ja: String, ctx: String, vararg vars: Pair<String, Any>): String =
    I18nDict.t(ja, I18n.code, vars.toMap(), ctx)

/**
 * Display a default team name for the active language, keyed on its last character;
 * non-default names are returned as is.
 */
fun tn(name: String): String =
    if (isDefaultTeamName(name)) t("チーム{x}", "x" to name.last()) else name
