/*
 * Tests I18nDict. load reads object-literal text of Japanese keys and their translations, for
 * English when no language is given. t fills {slots}, picks a plural form from {n|…}, and looks up
 * "key#ctx" entries for a context. For a missing language entry it uses the English text, and
 * failing that it returns the Japanese key and adds it to missing. fromLocale maps locale tags to
 * the supported language codes or to null.
 */
package app.telvilio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Translation: I18nDict.load, then t with slots, plurals, contexts and the English fallback. */
class I18nDictTest {
    @Test fun translatesWithPluralsContextAndEnglishFallback() {
        // Double and single quotes, an escaped quote and a trailing comma are all accepted.
        I18nDict.load("""
            export default {
              "{n}本倒した": "{n} {n|pin|pins} down",
              '残り{n}点': 'It\'s {n} to go',
              "{who}の勝ち": "{who} wins",
              "試合": "Game",
              "試合#tab": "Games",
            }
        """.trimIndent())
        I18nDict.load("\"試合\": \"Partie\"", "fr")
        fun t(ja: String, lang: String, n: Any) = I18nDict.t(ja, lang, mapOf("n" to n, "who" to n))
        assertEquals("1 pin down", t("{n}本倒した", "en", 1))
        assertEquals("0 pins down", t("{n}本倒した", "en", 0))
        // fr has no entry, so the English text is used with the French rule: 0 is singular.
        assertEquals("0 pin down", t("{n}本倒した", "fr", 0))
        assertEquals("Partie", I18nDict.t("試合", "fr"))
        assertEquals("It's 3 to go", t("残り{n}点", "en", 3))
        // The slot value "ann" comes out as "Ann" in the result.
        assertEquals("Ann wins", t("{who}の勝ち", "en", "ann"))
        assertEquals("Games", I18nDict.t("試合", "en", ctx = "tab"))
        // In Japanese the key itself is returned with its slots filled.
        assertEquals("3本倒した", t("{n}本倒した", "ja", 3))
        assertEquals("未訳の文", I18nDict.t("未訳の文", "en"))
        assertTrue("未訳の文" in I18nDict.missing)
    }

    @Test fun slavicPluralsPickTheFewForm() {
        I18nDict.load("\"{n}ファイル\": \"{n} {n|plik|pliki|plików}\"", "pl")
        I18nDict.load("\"{n}ファイル\": \"{n} {n|soubor|soubory|souborů}\"", "cs")
        fun f(lang: String, n: Int) = I18nDict.t("{n}ファイル", lang, mapOf("n" to n))
        // In Polish, 1 takes the first form and 22 ends in 2–4 outside 12–14, so it takes the
        // second. 12 and 25 take the third.
        assertEquals(listOf("1 plik", "22 pliki", "12 plików", "25 plików"), listOf(1, 22, 12, 25).map { f("pl", it) })
        // In Czech only 2–4 take the second form, so 22 takes the third.
        assertEquals(listOf("3 soubory", "22 souborů"), listOf(3, 22).map { f("cs", it) })
    }

    @Test fun localeTagsMapToSupportedLanguages() {
        assertEquals("de", I18nDict.fromLocale("de-AT"))
        // "nn" maps to "nb".
        assertEquals("nb", I18nDict.fromLocale("nn"))
        assertNull(I18nDict.fromLocale("pt-BR"))
        assertNull(I18nDict.fromLocale("fil-PH"))   // Filipino, not Finnish
    }
}
