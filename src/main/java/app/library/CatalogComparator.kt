package app.library

/** mode: 0 仅按条目比较, 1 影响力优先, 2 年份优先, 其他 最近游玩优先。 */
class CatalogComparator(private val term: String, private val mode: Int) : java.util.Comparator<ShowcaseCartridge> {
    override fun compare(a: ShowcaseCartridge, b: ShowcaseCartridge): Int = when (mode) {
        0 -> compareEntries(a, b, term)
        1 -> {
            // Mode 1 puts approved, identified cards first, ordered by influenceSortIndex, with
            // ties broken by entry.
            val ai = a.influenceStatus == "approved" && !a.unidentified
            val bi = b.influenceStatus == "approved" && !b.unidentified
            when {
                ai != bi -> if (ai) -1 else 1
                ai -> a.influenceSortIndex.compareTo(b.influenceSortIndex).takeIf { it != 0 }
                    ?: compareEntries(a, b, term)
                else -> {
                    // Cards without approved influence fall back to the same year ordering as mode
                    // 2.
                    val ar = if (a.year > 0 && !a.unidentified) 0 else 1
                    val br = if (b.year > 0 && !b.unidentified) 0 else 1
                    when {
                        ar != br -> if (ar == 0) -1 else 1
                        ar == 0 && a.year != b.year -> a.year.compareTo(b.year)
                        else -> compareEntries(a, b, term)
                    }
                }
            }
        }
        // Cards with a year and identified come first, earliest year first. Year 0 or unidentified
        // cards come after and tie by entry.
        2 -> {
            // 未识别卡永沉底
            val ar = if (a.year > 0 && !a.unidentified) 0 else 1
            val br = if (b.year > 0 && !b.unidentified) 0 else 1
            when {
                ar != br -> if (ar == 0) -1 else 1
                ar == 0 && a.year != b.year -> a.year.compareTo(b.year)
                else -> compareEntries(a, b, term)
            }
        }
        else -> {
            // lastPlayed 0 means never played. Those cards sort after played ones, by entry.
            val ap = a.lastPlayed > 0L
            val bp = b.lastPlayed > 0L
            when {
                ap != bp -> if (ap) -1 else 1
                !ap -> compareEntries(a, b, term)
                // The reversed compare puts the most recent first, e.g. 200 before 100.
                a.lastPlayed != b.lastPlayed -> b.lastPlayed.compareTo(a.lastPlayed)
                else -> compareEntries(a, b, term)
            }
        }
    }
}
