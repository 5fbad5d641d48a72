/*
 * Each selectable language has a stored key and a display label; AUTO has an empty label and
 * leaves the choice to OS locale detection.
 */
package app.telvilio.android.ui

/** Explicit language selection, plus `auto` for OS detection. */
enum class Lang(val key: String, val label: String) {
    AUTO("auto", ""),
    JA("ja", "日本語"), EN("en", "English"),
    FR("fr", "Français"), FI("fi", "Suomi"), CS("cs", "Čeština"),
    DE("de", "Deutsch"), PL("pl", "Polski"), ES("es", "Español"),
    IT("it", "Italiano"), ZH("zh", "繁體中文"),
    DA("da", "Dansk"), SV("sv", "Svenska"), NB("nb", "Norsk bokmål"),
}
