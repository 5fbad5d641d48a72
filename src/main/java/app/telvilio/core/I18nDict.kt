package app.telvilio.core

/** Sprachdiktionar (i18n). Der Key ist der japanische Originaltext, der Wert die Uebersetzung. */
object I18nDict {
    /** Die unterstuetzten Sprachen. */
    val LANGS = listOf("ja", "en", "fr", "fi", "cs", "de", "pl", "es", "it", "zh", "da", "sv", "nb")

    private val dicts: MutableMap<String, Map<String, String>> = mutableMapOf()

    /** Mappt eine Systemsprache auf eine unterstuetzte Sprache (unbekannt -> null). */
    fun fromLocale(tag: String?): String? {
        // Keeps only the language before "-" or "_", so "de-AT" becomes "de" and "fil-PH" stays
        // "fil"; a null or blank tag ends up unsupported and returns null.
        var t = (tag ?: "").trim().lowercase().substringBefore('-').substringBefore('_')
        // Norwegian "no" and "nn" tags both map to the "nb" dictionary.
        if (t == "no" || t == "nn") t = "nb" // Norwegisch -> Bokmaal
        return if (t in LANGS) t else null
    }

    /** Ordinalzahl je Sprache ("{n.}"). Deutsch/Finnisch/Polnisch/Tschechisch/Norwegisch/Daenisch -> Punkt, En/Fr suffixiert, Schwedisch nutzt den Doppelpunkt, Chinesisch das Praefix, Japanisch nackt. */
    fun ord(n: Int, lang: String): String = when (lang) {
        "ja" -> "$n"
        "en" -> "$n" + (mapOf(1 to "st", 2 to "nd", 3 to "rd")[if (n % 100 in 11..13) 0 else n % 10] ?: "th")
        "fr" -> "$n" + if (n == 1) "er" else "e"
        "sv" -> "$n" + if ((n % 10 in 1..2) && (n % 100 !in 11..12)) ":a" else ":e"
        "it", "es" -> "${n}º"
        "zh" -> "第$n"
        else -> "$n." // de, fi, pl, cs, nb, da
    }

    /** Anzahl der geladenen Basis-(Englisch-)Eintraege. */
    val size: Int get() = dicts["en"]?.size ?: 0

    /** Anzahl der Eintraege fuer eine bestimmte Sprache. */
    fun size(lang: String): Int = dicts[lang]?.size ?: 0

    /** Hebt das einfache Escaping auf: \n und \t werden zu Steuerzeichen, sonst steht das Zeichen nach dem Backslash fuer sich. */
    private fun unescape(s: String): String {
        val b = StringBuilder()
        var i = 0
        while (i < s.length) {
            var c = s[i]
            // A trailing lone backslash has no following character and is kept as is.
            if (c == '\\' && i + 1 < s.length) {
                c = when (s[i + 1]) { 'n' -> '\n'; 't' -> '\t'; else -> s[i + 1] }
                i += 2
            } else i += 1
            b.append(c)
        }
        return b.toString()
    }

    // je Zeile ein Eintrag: Schluessel und Wert in doppelten oder einfachen Anfuehrungszeichen
    private val line = Regex("""^\s*(["'])((?:\\.|(?!\1).)*)\1\s*:\s*(["'])((?:\\.|(?!\3).)*)\3\s*,?\s*$""")

    /** Woerterbuch-Text parsen: je Zeile ein Eintrag "key": "value"; andere Zeilen werden uebersprungen. */
    fun load(js: String, lang: String = "en") {
        // Replaces the whole dictionary for this language; with duplicate keys the last line wins.
        dicts[lang] = js.lineSequence().mapNotNull { line.matchEntire(it) }.associate { unescape(it.groupValues[2]) to unescape(it.groupValues[4]) }
    }

    // erkennt japanische Zeichen (Kana, Kanji), um fehlende Uebersetzungen zu erkennen
    private val hasJa = "[\\u3040-\\u30ff\\u4e00-\\u9fff]".toRegex()
    // gesammelte fehlende Uebersetzungen (japanische Texte ohne Treffer)
    val missing = mutableSetOf<String>()
    /** Bequeme Uebersetzung zu Englisch/Japanisch (true -> EN). */
    fun t(ja: String, english: Boolean, vars: Map<String, Any> = emptyMap(), ctx: String? = null): String =
        t(ja, if (english) "en" else "ja", vars, ctx)

    /** Uebersetzen. ctx erlaubt je Kontext unterschiedliche Uebersetzungen (Schluessel ja#ctx). Slots {name}, optional {name|singular|plural} fuer Plural je Sprache (vars["name"] = Anzahl). */
    fun t(ja: String, lang: String, vars: Map<String, Any> = emptyMap(), ctx: String? = null): String {
        // Uebersetzung noetig fuer jede nicht-japanische Sprache
        val hasTr = lang != "ja"
        var s = ja
        if (hasTr) {
            // durchsuche Woerterbuch fuer die gewuenschte -> Englisch
            var tr: String? = lookup(ctx, s, dicts[lang])
            // Falls back to the English dictionary when the requested language has no entry.
            if (tr == null) tr = lookup(ctx, s, dicts["en"])
            if (tr != null) {
                s = tr
            } else if (hasJa.containsMatchIn(s)) {
                // kein Treffer: als fehlend merken
                missing.add(s)
            }
        }
        // Without vars, slots such as {n} stay literal in the returned text.
        if (vars.isEmpty()) return s // keine Berechnungen, zurueck

        // Kapitalisierung bei fuehrendem Slot (nur wenn nicht Japanisch)
        val leadSlot = hasTr && "^\\{\\w+\\}".toRegex().containsMatchIn(s)

        // Slots wie {number} ersetzen durch die Werte
        s = s.replace("\\{(\\w+)(?:\\|([^|}]*)\\|([^}]*))?\\}".toRegex()) { m ->
            val name = m.groupValues[1]
            // Slots without a matching var are left untouched.
            if (!vars.containsKey(name)) return@replace m.value
            if (m.groups[2] != null) {
                // Plural-Platzhalter {name|singular|plural|...} - Zahl gewaehlt nach Sprachregel
                // [single(1), few(2-4), many(=. plural)]
                val n = vars[name].toString().toDoubleOrNull() ?: 0.0
                // "{n|file|files}" yields forms ["file", "files"].
                pick(listOf(m.groupValues[2]) + m.groupValues[3].split('|'), n, lang)
            } else vars[name].toString()
        }

        // beginnt der Text mit einem Slot, ersten Buchstaben grossschreiben
        if (leadSlot && s.firstOrNull()?.isLowerCase() == true && s.isNotEmpty()) s = s.replaceFirstChar { it.uppercaseChar() }
        return s
    }
    // Suchhilfe: bevorzugt ja#ctx, sonst ja
    private fun lookup(ctx: String?, ja: String, dict: Map<String, String>?): String? {
        if (dict == null) return null
        // A ctx-specific key takes precedence; otherwise the plain key is used.
        return (if (ctx != null) dict["$ja#$ctx"] else null) ?: dict[ja]
    }

    /**
     * In French, 0 and 1.5 count as singular; elsewhere only exactly 1 or -1 does.
     */
    fun one(n: Double, lang: String): Boolean =
        // Franzoesisch: Betrag unter 2 zaehlt als Singular
        if (lang == "fr") kotlin.math.abs(n) < 2 else kotlin.math.abs(n) == 1.0

    fun pick(forms: List<String>, n: Double, lang: String): String {
        // Liste mit zwei Formen (Singular, Plural); fehlt der Plural, gilt der Singular
        if (forms.size < 3) return if (one(n, lang)) forms[0] else forms.getOrElse(1) { forms[0] }
        val abs = kotlin.math.abs(n); val whole = abs.toLong(); val isInt = abs == whole.toDouble()
        val i = when {
            one(n, lang) -> 0
            // In Polish, 22 takes form 1, while 12 and 25 take form 2.
            lang == "pl" && isInt && (whole % 10) in 2..4 && (whole % 100) !in 12..14 -> 1
            // In Czech only 2 to 4 take form 1; 22 takes form 2.
            lang == "cs" && isInt && whole in 2..4 -> 1
            else -> 2
        }
        // Indexes up to 2 are valid here because this branch always has at least three forms.
        return forms[i]
    }
}
