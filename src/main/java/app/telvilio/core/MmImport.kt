package app.telvilio.core

// スコアシートの貼り付けテキストを解析し、取り込み用の Game に組み立てる。

// ─── 解析 ──────────────────────────────────────

/** 数字だけのセルはその点数、それ以外の空でないセルは 0 点、空セルは null (未入力)。 */
fun mmPts(s: String): Int? = when {
    s.matches(Regex("^\\d+$")) -> s.toInt()
    s.isNotEmpty() -> 0
    else -> null
}

/**
 * 名前の連結文字列を n 個に等分する。
 * 余りは並びの後ろの方から1文字ずつ多く割り当て、空になった部分は除く。
 * 例: mmSplit("田中山田", 2) → ["田中","山田"] / mmSplit("AABBC", 2) → ["AA","BBC"]
 */
fun mmSplit(s: String, n: Int): List<String> {
    // Each part gets q characters, and the last rem parts get one more. For "AABBC" with n=2, q=2
    // and rem=1, so part 0 is "AA" and part 1 is "BBC".
    val q = s.length / n
    val rem = s.length % n
    val out = ArrayList<String>()
    var i = 0
    for (k in 0 until n) {
        val len = q + if (k >= n - rem) 1 else 0
        out.add(s.substring(i, minOf(i + len, s.length)))
        i += len
    }
    return out.filter { it.isNotEmpty() }
}

/**
 * 名前の連結文字列 chars を list の名前で先頭から埋め、重複なしでちょうど n 人になる並びを返す。
 * list の順に試し、最初に見つかった並びを使う。見つからなければ null。
 */
fun mmOrder(chars: String, list: List<String>, n: Int): List<String>? {
    // Depth-first backtracking: each name in list that prefixes the rest is tried in turn, and a
    // failed branch falls through to the next candidate. For chars "ABC", list ["A","AB","C"] and
    // n=2, "A" leaves "BC" with no match, so "AB" then "C" gives ["AB","C"].
    fun go(s: String, order: List<String>): List<String>? {
        if (s.isEmpty()) return if (order.size == n) order else null
        for (t in list) {
            // A name already in order is skipped, so no player appears twice.
            if (t.isNotEmpty() && t !in order && s.startsWith(t)) {
                go(s.substring(t.length), order + t)?.let { return it }
            }
        }
        return null
    }
    return go(chars, emptyList())
}

/**
 * 貼り付けられたスコアシートのテキストをセットごとに解析する (保存はしない)。
 * セット見出し行、チーム名行 (タブ区切り)、「計」で区切られた選手名グループ、
 * 番号で始まる投てき行、「○○勝利」行の順に読む。
 */
fun parseMM(text: String): ParsedSheet {
    val lines = text.replace("\r", "").split("\n")
    val sets = ArrayList<MmSet>()
    // The stricter pattern is tried first. If neither pattern matches, the sheet id is "".
    val sheetId = ID_RE.find(text)?.value ?: ID_RE2.find(text)?.value ?: ""
    // セット見出し行から次の見出しまでを1セットとして読む。
    val setRe = Regex("^(?:第\\s*(\\d+)\\s*セット|(\\d+)\\s*セット目)$")
    var i = 0
    while (i < lines.size) {
        val sm = setRe.find(lines[i].trim())
        i++
        if (sm == null) continue
        // Blank lines after the heading are skipped, so the next non-blank line is read as the
        // tab-separated team names.
        while (i < lines.size && lines[i].isBlank()) i++
        val names = (lines.getOrNull(i) ?: "").split("\t").map { it.trim() }.filter { it.isNotEmpty() && it != "計" }
        i++
        val grp = ArrayList<MutableList<String>>()
        grp.add(ArrayList())
        // Name lines end at the first throw row or the next set heading. Each "計" starts a new
        // group, so group index lines up with team index.
        while (i < lines.size && !lines[i].contains(Regex("^\\d+\\t")) &&
            !setRe.containsMatchIn(lines[i].trim())) {
            val t = lines[i].trim(); i++
            if (t.isEmpty()) continue // 空行は無視 (終端にしない)
            if (t == "計") { grp.add(ArrayList()); continue }
            grp[grp.size - 1].add(t)
        }
        val rows = ArrayList<List<String>>()
        while (i < lines.size && lines[i].contains(Regex("^\\d+(\\t|$)"))) {
            rows.add(lines[i].split("\t").map { it.trim() }); i++
        }
        // このセットの終わりを越えない範囲で「○○勝利」の行からチーム名を探す (無ければ null)
        var win: String? = null
        // Stops before the next heading without consuming it, so the outer loop still sees that
        // heading.
        while (i < lines.size && !setRe.containsMatchIn(lines[i].trim())) {
            val wm = Regex("^(.+?)\\s*勝利$").find(lines[i].trim()); i++
            if (wm != null) { win = wm.groupValues[1]; break }
        }
        val groups = grp.filter { it.isNotEmpty() }
        // 試合形式の推定: (最大列数-1-チーム数) を各チームへ1以上の整数で分け、
        // Σ=残り列数 を満たす配分で整合量の最も高いものを採用する。
        var best: Pair<List<Int>, Double>? = null
        val k = names.size
        if (k >= 2 && rows.isNotEmpty()) {
            val maxCols = rows.maxOf { it.size }
            // A row is laid out as the throw number, then per team ni player columns plus one
            // total column. So total is the sum of the players over all teams.
            val total = maxCols - 1 - k
            val dists = ArrayList<List<Int>>()
            // Enumerates every split of total into k positive parts. For k=2 and total=3 this
            // gives [1,2] then [2,1].
            fun rec(left: Int, rem: Int, cur: List<Int>) {
                if (left == 1) { if (rem >= 1) dists.add(cur + rem); return }
                for (v in 1..(rem - left + 1)) rec(left - 1, rem - v, cur + v)
            }
            if (total >= k) rec(k, total, emptyList())
            for (dist in dists) {
                val run = IntArray(k); var sc = 0.0; var bad = false
                dist.forEachIndexed { ti, ni ->
                    val g = groups.getOrNull(ti)
                    // When names are separate tokens, a group size that differs from the team size
                    // costs 50, which outweighs almost any row evidence.
                    if (g != null && g.any { it.length > 1 } && g.size != ni) sc -= 50.0 // 2文字以上の名前があれば1トークン=1人とみなす
                }
                for (row in rows) {
                    var col = 1
                    dist.forEachIndexed { ti, ni ->
                        val c = (0 until ni).map { row.getOrNull(col + it) ?: "" }; val tot = row.getOrNull(col + ni) ?: ""; col += ni + 1
                        val nz = c.filter { it.isNotEmpty() }
                        // More than one filled player cell per team, or a non-numeric total,
                        // rejects this distribution outright.
                        if (nz.size <= 1 && (tot.isEmpty() || tot.matches(Regex("^\\d+$")))) {
                            if (nz.isEmpty()) return@forEachIndexed
                            val p = mmPts(nz[0]) ?: 0
                            // The running total is replayed. Above 50 it drops to 25, so run 48
                            // plus 5 scores against "25".
                            var nv = run[ti] + p; if (nv > 50) nv = 25
                            if (nv.toString() == tot) sc += 2.0
                            else if (tot == "0" && p == 0) sc += 1.0
                            else sc -= 3.0
                            run[ti] = nv
                        } else bad = true
                    }
                }
                if (bad) continue
                dist.forEachIndexed { gi, ni ->
                    val len = (groups.getOrNull(gi) ?: emptyList()).joinToString("").length
                    // A length that splits evenly earns a small bonus. Names averaging under 2 or
                    // over 6 characters are penalised.
                    if (len != 0 && len % ni == 0) sc += 0.5
                    if (len != 0) { val per = len / ni; if (per < 2 || per > 6) sc -= 1.0 }
                }
                // Only a strictly higher score replaces best, so ties keep the earlier
                // distribution in enumeration order.
                if (best == null || sc > best.second) best = Pair(dist, sc)
            }
        }
        // With fewer than two teams, no throw rows, total below k, or every distribution rejected,
        // the set is dropped without a record.
        if (best == null) continue
        val dist = best.first
        // 投てき: 各チームの選手列とその累計列を行ごとに読む
        val throws = ArrayList<MmThrow>()
        for (row in rows) {
            var col = 1
            dist.forEachIndexed { ti, ni ->
                for (j in 0 until ni) {
                    val c = row.getOrNull(col + j) ?: ""
                    // Only non-empty cells become throws. The cell is mmPts-decoded, and the
                    // team's total cell is kept as raw text.
                    if (c.isNotEmpty()) throws.add(MmThrow(ti, j, mmPts(c), row.getOrNull(col + ni) ?: ""))
                }
                col += ni + 1
            }
        }
        // Exactly one of the two heading groups matched, and it holds only digits.
        val no = (sm.groupValues[1].ifEmpty { sm.groupValues[2] }).toInt()
        val teams = names.mapIndexed { ti, nm ->
            val g = groups.getOrNull(ti) ?: emptyList()
            val multi = g.any { it.length > 1 }
            // Multi-character tokens are kept as a name list. Otherwise the single characters are
            // joined for later splitting.
            MmTeam(nm, dist[ti], if (multi) null else g.joinToString(""), if (multi) g else null)
        }
        sets.add(MmSet(no, win, throws, teams))
    }
    return ParsedSheet(sheetId, sets)
}

private val ID_RE = Regex("\\b\\d{2}_\\d{4}_\\d{2}_\\d{3}\\b")
private val ID_RE2 = Regex("\\b\\d+(?:_\\d+){2,}\\b")

/** buildImport の名前の区切り: 空白・全角スペース・カンマ・読み点。 */
private val MM_TOK: Regex = Regex("[\\s　,、]+")

// ─── 組立 ────────────────────────────────────

/**
 * parseMM の結果をセットごとの Game に組み立て、
 * 再現シミュレーションで勝敗とスコアを求める。
 *
 * splits: チーム名 → 名前を区切った文字列。
 * 区切りで名前の並びが決まらなければ連結文字列を等分し、警告に出す。
 */
fun buildImport(parsed: ParsedSheet, splits: Map<String, String> = emptyMap()): ImportPlan {
    val warnings = ArrayList<String>()
    val rosterLast = mutableMapOf<String, MutableList<String>>()
    val sets = ArrayList<ImportSet>()
    for (set in parsed.sets) {
        val iTeams = ArrayList<ImportTeam>()
        set.teams.forEach { t ->
            val toks = (splits[t.name] ?: "").split(MM_TOK).filter { it.isNotEmpty() }
            // Fallback order: sheet names, then an mmOrder fit of the user's tokens, then an even
            // mmSplit with a warning. With no tokens, mmOrder finds nothing for a non-empty chars.
            val order = t.names // シート上で区切られた名前があればそのまま使う
                ?: (t.chars?.let { mmOrder(it, toks, t.n) }
                    ?: run {
                        warnings.add("第${set.no}セットの${t.name}は、名前の区切りが合わないため推測で分けました")
                        mmSplit(t.chars ?: "", t.n)
                    })
            rosterLast.getOrPut(t.name) { ArrayList() }.let { l ->
                for (nm in order) if (!l.contains(nm)) l.add(nm)
            }
            // A player column without a name gets a guest, so each column has a member.
            iTeams.add(ImportTeam(t.name, order + (order.size until t.n).map { "ゲスト${it + 1}" }))
        }
        // 決まったメンバーで試合を作り、投てきを再現する。
        val simG = Game(id = "tmp", date = "", teams = iTeams.map { Team(it.name, playerIds = it.members) })
        // The throws are applied to this state one by one, and its winner decides when the rest
        // get skipped.
        val st = replay(simG)
        var mism = 0; var skipped = 0
        set.throws.forEach { th ->
            if (st.winner != null) { skipped++; return@forEach }
            // 点数が 0 か未入力の投てきは 0 を入れる。累計セルが再現結果と合わなければ数える。
            val t = Throw(t = th.ti, p = iTeams[th.ti].members[th.col],
                pins = if ((th.pts ?: 0) != 0) null else 0, pt = th.pts, elim = false)
            applyThrow(st, simG, t, true); simG.throws.add(t)
            // after and elim are read after applyThrow. A sheet total of "0" on an eliminated
            // throw is not counted as a mismatch.
            if (th.tot.isNotEmpty() && t.after.toString() != th.tot && !(th.tot == "0" && t.elim)) mism++
        }
        val winIdx = iTeams.indexOfFirst { it.name == set.win }
        // The replayed winner takes precedence. The sheet's winner is used only when the replay
        // has none.
        var eff = st.winner
        if (eff == null && winIdx >= 0) eff = winIdx
        if (winIdx >= 0 && eff != winIdx) warnings.add("第${set.no}セットは、勝ったチームがシートと合いません")
        if (eff == null) warnings.add("第${set.no}セットは勝敗がついていないため、取り込みません")
        if (mism != 0) warnings.add("第${set.no}セットで、合計が合わない投てきが${mism}件あります")
        if (skipped != 0) warnings.add("第${set.no}セットで、勝敗がついた後の投てき${skipped}件を省きました")

        // A set without any winner is still added with eff null, along with its mismatch and skip
        // counts.
        sets.add(ImportSet(set.no, iTeams, simG, st.scores.toList(), eff, mism, skipped))
    }
    return ImportPlan(sets, warnings)
}
