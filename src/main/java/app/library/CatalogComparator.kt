/*
 * Orders showcase cartridges by one of four modes, and every mode ends its ties in compareGames,
 * which compares by sort key, then displayTitle, then id. The term field is passed to both helpers
 * as the locale string. A value starting with "zh" switches them to pinyin keys and Chinese names.
 */
package app.library

import java.util.Locale

/** mode: 0 仅按条目比较, 1 影响力优先, 2 年份优先, 其他 最近游玩优先。 */
class CatalogComparator(private val term: String, private val mode: Int) : java.util.Comparator<ShowcaseCartridge> {
    override fun compare(a: ShowcaseCartridge, b: ShowcaseCartridge): Int = when (mode) {
        0 -> compareGames(a, b, term)
        1 -> {
            val ai = a.influenceStatus == "approved" && !a.unidentified
            val bi = b.influenceStatus == "approved" && !b.unidentified
            when {
                ai != bi -> if (ai) -1 else 1
                // Lower influenceSortIndex comes first; takeIf turns a tie (0) into null, so the
                // elvis falls through to compareGames.
                ai -> a.influenceSortIndex.compareTo(b.influenceSortIndex).takeIf { it != 0 }
                    ?: compareGames(a, b, term)
                else -> {
                    // Outside the approved tier, the ordering matches mode 2. For example, years
                    // 1990 and 0 give ranks 0 and 1, so the 1990 cartridge sorts first.
                    val ar = if (a.year > 0 && !a.unidentified) 0 else 1
                    val br = if (b.year > 0 && !b.unidentified) 0 else 1
                    when {
                        ar != br -> if (ar == 0) -1 else 1
                        ar == 0 && a.year != b.year -> a.year.compareTo(b.year)
                        else -> compareGames(a, b, term)
                    }
                }
            }
        }
        2 -> {
            // 未识别卡永沉底
            val ar = if (a.year > 0 && !a.unidentified) 0 else 1
            val br = if (b.year > 0 && !b.unidentified) 0 else 1
            when {
                ar != br -> if (ar == 0) -1 else 1
                ar == 0 && a.year != b.year -> a.year.compareTo(b.year)
                else -> compareGames(a, b, term)
            }
        }
        else -> {
            val ap = a.lastPlayed > 0L
            val bp = b.lastPlayed > 0L
            when {
                ap != bp -> if (ap) -1 else 1
                !ap -> compareGames(a, b, term)
                // The reversed operands put the latest play first: lastPlayed 200 against 100
                // gives -1, so the 200 cartridge leads.
                a.lastPlayed != b.lastPlayed -> b.lastPlayed.compareTo(a.lastPlayed)
                else -> compareGames(a, b, term)
            }
        }
    }
}

fun compareGames(first: CatalogGame, second: CatalogGame, locale: String): Int {
    val unidentified = first.unidentified
    if (unidentified != second.unidentified) {
        // An unidentified first game returns 1, so it sorts after the identified one.
        return if (unidentified) 1 else -1
    }
    if (unidentified) {
        // Unidentified games compare case-insensitively by filename stem, lowercased with
        // Locale.ROOT, with id as the final tie-break.
        val byStem = first.filenameStem.lowercase(Locale.ROOT).compareTo(second.filenameStem.lowercase(Locale.ROOT))
        if (byStem != 0) return byStem
        return first.id.compareTo(second.id)
    }
    // String.compareTo is case-sensitive and compares by UTF-16 code unit, so the keys are
    // compared exactly as stored.
    val firstKey = if (locale.startsWith("zh")) first.sortPinyin else first.sortEn
    val secondKey = if (locale.startsWith("zh")) second.sortPinyin else second.sortEn
    if (firstKey != secondKey) {
        return firstKey.compareTo(secondKey)
    }
    val byTitle = displayTitle(first, locale).compareTo(displayTitle(second, locale))
    if (byTitle != 0) return byTitle
    return first.id.compareTo(second.id)
}

fun displayTitle(game: CatalogGame, locale: String): String {
    val zh = locale.startsWith("zh")
    val primary = if (zh) game.displayNameZh else game.displayNameEn
    val secondary = if (zh) game.displayNameEn else game.displayNameZh
    // A blank or whitespace-only name falls through to the other language's name. After that comes
    // originalName, for identified games only, and then filenameStem.
    if (!primary.isBlank()) return primary
    if (!secondary.isBlank()) return secondary
    if (!game.unidentified) {
        val originalName = game.originalName
        if (!originalName.isBlank()) return originalName
    }
    return game.filenameStem
}
