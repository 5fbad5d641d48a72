/*
 * Tests importing score sheets in three stages. parseMM reads tab-separated sheet text into sets.
 * buildImport turns those sets into a plan of teams, members, scores and warnings. Store.importMM
 * writes the plan into the state as a closed session holding one game for each decided set. The
 * helper sheet() builds a one-set sheet that varies only in team A's name lines.
 */
package app.telvilio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Score sheets: parseMM, then buildImport, then Store.importMM. */
class ImportTest {
    /** Two teams of two; team A reaches 50 in the fifth row. [aNames] are team A's name lines. */
    private fun sheet(aNames: String) = (listOf("24_0612_01_001", "第1セット", "", "チームA\tチームB") + aNames.split(" ") +
        listOf("計", "佐藤", "鈴木", "計", "1\t12\t\t12\t3\t\t3", "2\t\t12\t24\t\t3\t6", "3\t12\t\t36\t3\t\t9",
            "4\t\t12\t48\t\t3\t12", "5\t2\t\t50\t\t\t", "チームA勝利")).joinToString("\n")

    @Test fun sheetIsParsedAndImported() {
        val parsed = parseMM(sheet("田中 山田"))
        val plan = buildImport(parsed)
        assertEquals("24_0612_01_001", parsed.id); assertEquals(emptyList<String>(), plan.warnings)
        val s = Store()
        // The session date is noon UTC of dayKey, and the place is trimmed.
        val ss = s.importMM(plan, parsed.id, emptyMap(), dayKey = "2024-06-12", place = " 代々木 ")!!
        assertEquals("2024-06-12T12:00:00.000Z", ss.date); assertEquals("代々木", ss.place); assertTrue(ss.closed)
        val g = s.state.games.single()
        // The game's mm is the sheet id followed by "#" and the set number.
        assertEquals(0, g.winner); assertEquals(listOf(50, 12), g.final); assertEquals("24_0612_01_001#1", g.mm)
        // Throws interleave the two teams: A's first column, then B's first, then A's second, then
        // B's second.
        assertEquals(listOf("田中", "佐藤", "山田", "鈴木"), g.throws.take(4).map { s.state.player(it.p)!!.name })
        assertTrue(s.state.players.all { it.guest && it.mm != null })
        // A second import finds the same players by name and team.
        s.importMM(plan, parsed.id, emptyMap(), dayKey = "2024-06-12", place = "")
        assertEquals(4, s.state.players.size)
    }

    @Test fun badTotalsLateThrowsAndUndecidedSetsAreReported() {
        // In set 1 each team has one player. B's first row says 1 point but a total of 2. A
        // reaches 50 in row 2, after which B's throw comes too late. Set 2 has no winner.
        val parsed = parseMM(listOf("1セット目", "チームA\tチームB", "田中", "計", "佐藤", "計",
            "1\t25\t25\t1\t2", "2\t25\t50\t1\t2",
            "第2セット", "チームA\tチームB", "田中", "計", "佐藤", "計", "1\t5\t5\t3\t3").joinToString("\n"))
        val plan = buildImport(parsed)
        assertEquals(listOf("第1セットで、合計が合わない投てきが1件あります", "第1セットで、勝敗がついた後の投てき1件を省きました",
            "第2セットは勝敗がついていないため、取り込みません"), plan.warnings)
        val s = Store()
        s.importMM(plan, parsed.id, emptyMap(), dayKey = "2024-06-12", place = "")
        val g = s.state.games.single()
        // Three throws remain: A 25, B 1, A 25. B's final is 1, summed from points rather than the
        // written total of 2.
        assertEquals(3, g.throws.size); assertEquals(listOf(50, 1), g.final)
    }

    @Test fun runTogetherNamesAreSplitByTheGivenNamesElseGuessed() {
        // Team A's four name lines must make two names for its two columns.
        val p = parseMM(sheet("林 小 田 切"))
        assertEquals(listOf("林", "小田切"), buildImport(p, mapOf("チームA" to "林、小田切")).sets[0].teams[0].members)
        val guess = buildImport(p)
        // Without given names, the lines are split into two guessed names.
        assertEquals(listOf("林小", "田切"), guess.sets[0].teams[0].members)
        assertEquals(listOf("第1セットのチームAは、名前の区切りが合わないため推測で分けました"), guess.warnings)
        // One name for two player columns: the other column's throws go to a guest.
        val short = buildImport(parseMM(sheet("田中")))
        assertEquals(listOf("田中", "ゲスト2"), short.sets[0].teams[0].members)
        assertEquals(listOf(50, 12), short.sets[0].scores)
    }
}
