/*
 * Builds sort keys and index-section letters for game titles, and orders sets of language names.
 * stripArticle moves a trailing ", The"-style article to the front and then drops the leading
 * article. sortKey and sectionLetter then work on what remains of a Latin title. Chinese titles
 * take keys from Romanizer readings and section letters from an ICU Han-Latin transliterator.
 * Per-character and per-name results are cached in concurrent maps that any thread may share.
 */
package app.library

import android.icu.text.Transliterator
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object TitleSorter {
    /**
     * There are fifteen labels here, and the same fifteen are the keys of genreTranslations.
     */
    val chineseGenres = listOf(
        "动作", "平台", "冒险", "角色扮演", "战棋", "策略", "模拟", "竞速",
        "体育", "格斗", "射击", "益智", "音乐", "休闲", "棋牌",
    )
    val genreTranslations = mapOf(
        "动作" to "Action", "平台" to "Platform", "冒险" to "Adventure",
        "角色扮演" to "Role-playing", "战棋" to "Tactics", "策略" to "Strategy",
        "模拟" to "Simulation", "竞速" to "Racing", "体育" to "Sports",
        "格斗" to "Fighting", "射击" to "Shooting", "益智" to "Puzzle",
        "音乐" to "Music", "休闲" to "Casual", "棋牌" to "Cards",
    )
    /**
     * This list sets the priority order for sortLanguages; a name not in it sorts after every
     * listed one.
     */
    val languageNames = listOf(
        "日语", "英语", "法语", "德语", "西班牙语", "意大利语", "荷兰语",
        "简体中文", "繁体中文", "韩语", "葡萄牙语", "俄语", "丹麦语", "瑞典语",
        "挪威语", "芬兰语", "希腊语",
    )
    val filterTypes = setOf("series", "genre", "publisher", "all", "favorites", "recent")
    val validTabs: Set<String> get() = filterTypes

    private val articles = listOf("The", "An", "A", "Die", "Der", "Das", "Les", "Le", "La", "L'", "El")
    /**
     * A comma, optional spaces and one article match only when optional spaces and then a dash,
     * "(", "[" or the end of the text follow, so "Zelda, The (USA)" matches ", The".
     */
    private val articlePattern = Regex(",\\s*(${articles.joinToString("|") { Pattern.quote(it) }})(?=\\s*(?:-|\\(|\\[|\$))", RegexOption.IGNORE_CASE)

    // Moves a trailing ", The" back to the front, then drops a leading article.
    private fun stripArticle(name: String): String {
        // A blank name matches no article and is returned as given, without trimming.
        var trimmed = name
        val stripped = name.trim()
        if (stripped.isNotEmpty()) {
            trimmed = stripped
            articlePattern.find(stripped)?.let { match ->
                val article = articles.first { it.equals(match.groupValues[1], ignoreCase = true) }
                val joined = (stripped.substring(0, match.range.first) + stripped.substring(match.range.last + 1))
                    .replace(Regex("\\s{2,}"), " ")
                    .trim()
                // With a " - " subtitle, the article goes before the part ahead of the first dash:
                // "Castle, The (EU) - Part 2" becomes "The Castle (EU) - Part 2".
                val dash = joined.indexOf(" - ")
                trimmed = if (dash >= 0) {
                    val base = joined.substring(0, dash)
                    val detail = joined.substring(dash + 3)
                    val split = splitSuffixes(base)
                    (listOf(joinTitle(article, split.first), split.second)
                        .filter { it.isNotEmpty() }
                        .joinToString(" ") + " - " + detail).trim()
                } else {
                    // Without a dash, trailing groups stay after the title: "Zelda, The (USA) [b]"
                    // becomes "The Zelda (USA) [b]".
                    val split = splitSuffixes(joined)
                    val result = joinTitle(article, split.first)
                    if (split.second.isNotEmpty()) "$result ${split.second}".trim() else result
                }
            }
        }
        // At most one leading article is removed, tried in list order, so the rotated example
        // above ends as "Zelda (USA) [b]"; a bare "The" with nothing after it is kept.
        for (article in articles) {
            if (article.contains("'")) {
                // An apostrophe article needs no following space: "L'Amour" yields "Amour", while
                // "L'" alone is left unchanged.
                if (trimmed.length > article.length && trimmed.regionMatches(0, article, 0, article.length, ignoreCase = true)) {
                    val rest = trimmed.substring(article.length).trim()
                    if (rest.isNotEmpty()) return rest
                }
                continue
            }
            // Other articles count only when whitespace follows them, so "Theme" and "Andromeda"
            // keep their first letters.
            val m = Regex("^${Pattern.quote(article)}(?=\\s+)", RegexOption.IGNORE_CASE)
                .find(trimmed) ?: continue
            val rest = trimmed.substring(m.range.last + 1).trim()
            if (rest.isNotEmpty()) return rest
        }
        return trimmed
    }

    internal fun containsHan(text: String): Boolean = text.any { it.code in 0x4E00..0x9FFF }

    // The first character that is neither whitespace nor punctuation decides the section;
    // only a Han character yields a letter, taken from the reading stored for the whole name
    // or else from the transliterated character.
    fun sectionKey(name: String): String {
        for (ch in name) {
            if (ch.isWhitespace() || isSeparatorChar(ch)) continue
            // Any other first character, Latin letters and digits included, puts the name under
            // "#".
            if (ch.code !in 0x4E00..0x9FFF) return "#"
            val reading = readingMap.value[name]?.firstOrNull()
            val first = reading?.firstOrNull { it in 'a'..'z' }
                ?: transliterateChar(ch).firstOrNull()
            // An empty transliteration, as when the transliterator could not be created, gives
            // "#".
            return first?.uppercaseChar()?.takeIf { it in 'A'..'Z' }?.toString() ?: "#"
        }
        return "#"
    }

    private fun isLatinOrDigit(c: Char): Boolean {
        return c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z'
    }

    private fun isSeparatorChar(c: Char): Boolean {
        // Only the seven punctuation categories are skipped, so a symbol such as '+' or '$' counts
        // as the first character.
        val t = Character.getType(c).toByte()
        return t == Character.DASH_PUNCTUATION || t == Character.START_PUNCTUATION || t == Character.END_PUNCTUATION ||
            t == Character.CONNECTOR_PUNCTUATION || t == Character.OTHER_PUNCTUATION ||
            t == Character.INITIAL_QUOTE_PUNCTUATION || t == Character.FINAL_QUOTE_PUNCTUATION
    }

    /**
     * Works on the article-stripped title: "The Legend (USA)" gives "L", while a leading digit,
     * accented letter or Han character gives "#".
     */
    fun sectionLetter(name: String): String {
        val trimmed = stripArticle(name)
        for (ch in trimmed) {
            if (ch.isWhitespace() || isSeparatorChar(ch)) continue
            return if (ch in 'A'..'Z' || ch in 'a'..'z') ch.uppercaseChar().toString() else "#"
        }
        return "#"
    }

    // ShowcaseTask's names: the Chinese keys go by reading, as a showcase card's do.
    fun sortKeyZh(name: String): String = readingsOf(name).firstOrNull() ?: sortKey(name)
    fun sortKeyEn(name: String): String = sortKey(name)
    fun sectionLetterZh(name: String): String = sectionKey(name)
    fun sectionLetterEn(name: String): String = sectionLetter(name)

    /**
     * "The Legend of Zelda (USA)" becomes "legendofzeldausa", and a title made only of Han
     * characters gives an empty key.
     */
    fun sortKey(name: String): String {
        val key = StringBuilder()
        for (ch in stripArticle(name)) {
            if (isLatinOrDigit(ch)) key.append(ch.lowercaseChar())
        }
        return key.toString()
    }

    // Lowercases the text and drops spaces, tabs, newlines and common punctuation.
    // SyncUtils' names (as GenreCatalog) for the genre lists and the folding helpers.
    val genres: List<String> get() = chineseGenres
    val labels: Map<String, String> get() = genreTranslations
    fun normalize(text: String): String = stripPunctuation(text)
    fun pinyin(genre: String): String = latinize(genre)

    /**
     * Characters outside the set, including full-width punctuation and Han, are kept: "Mega-Man:
     * X!" becomes "megamanx".
     */
    fun stripPunctuation(text: String): String {
        val builder = StringBuilder()
        for (ch in text.lowercase()) {
            if (ch !in " \t\n.,;:!?\"'()[]{}<>/\\_+*#&@~`·・—–-") builder.append(ch)
        }
        return builder.toString()
    }

    /** [sortLanguages] under the name RomLibrary calls it by (LanguageOrder.sort). */
    fun sort(languages: Set<String>): ArrayList<String> = sortLanguages(languages)
    fun orderLanguages(languages: Set<String>): ArrayList<String> = sortLanguages(languages)

    /**
     * Listed languages come first in languageNames order, and the rest follow in the input set's
     * order: {"韩语", "日语", X} gives ["日语", "韩语", X].
     */
    fun sortLanguages(languages: Set<String>): ArrayList<String> {
        val remaining = languages.toMutableSet()
        val sorted = ArrayList<String>()
        for (name in languageNames) {
            if (remaining.remove(name)) sorted += name
        }
        sorted += remaining.toList()
        return sorted
    }

    /**
     * An empty result is cached too, so a character that once yielded nothing is not retried.
     */
    private val charCache = ConcurrentHashMap<Char, String>()
    private val readingCache = ConcurrentHashMap<String, List<String>>()
    /**
     * Built once on first use; it is null when ICU cannot build this chain, and then every
     * transliteration is empty.
     */
    @JvmField internal val transliterator = lazy {
        try {
            Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower")
        } catch (_: Exception) {
            null
        }
    }

    // Known readings, keyed by the whole name.
    @JvmField internal val readingMap: Lazy<Map<String, List<String>>> = lazy { loadReadingMap() }

    fun readingsOf(name: String): List<String> {
        if (!containsHan(name)) return emptyList()
        // Names containing kana get no readings.
        val hasKana = name.any {
            val script = Character.UnicodeScript.of(it.code)
            script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA
        }
        if (hasKana) return emptyList()
        // Readings are computed once per name.
        return readingCache.computeIfAbsent(name) {
            try {
                app.bridge.Romanizer.readings(name).split(' ').filter { it.isNotEmpty() }
            } catch (_: Throwable) {
                emptyList()
            }
        }
    }

    /**
     * Without a stored reading, ASCII letters and digits are lowercased, Han characters are
     * replaced by their transliteration, and the rest is dropped: "Mega Man 2" gives "megaman2".
     */
    fun latinize(name: String): String {
        readingMap.value[name]?.firstOrNull()?.let { reading ->
            val builder = StringBuilder()
            for (ch in reading) {
                if (isLatinOrDigit(ch)) builder.append(ch)
            }
            return builder.toString()
        }
        val builder = StringBuilder()
        for (ch in name) {
            if (ch.code in 0x4E00..0x9FFF) builder.append(transliterateChar(ch))
            else if (isLatinOrDigit(ch)) builder.append(ch.lowercaseChar())
        }
        return builder.toString()
    }

    // Splits trailing parenthesised/bracketed groups off the title, keeping their order.
    private fun splitSuffixes(text: String): Pair<String, String> {
        var base = text.trim()
        val suffixes = ArrayList<String>()
        while (true) {
            // Groups must not nest: "Title (USA) [b]" gives ("Title", "(USA) [b]"), but "Title (a
            // (b))" is left whole.
            val match = Regex("\\s*(\\([^()]*\\)|\\[[^\\[\\]]*\\])\\s*$").find(base) ?: break
            suffixes.add(0, match.groupValues[1])
            base = base.substring(0, match.range.first).trim()
        }
        return base to suffixes.joinToString(" ")
    }

    private fun joinTitle(article: String, rest: String): String {
        val trimmedRest = rest.trim()
        if (trimmedRest.isEmpty()) return article
        // An apostrophe article joins with no space, as in "L'Amour"; any other article takes one
        // space.
        return if (article.contains("'")) "$article$trimmedRest" else "$article $trimmedRest"
    }

    internal fun transliterateChar(c: Char): String {
        return charCache.getOrPut(c) {
            val transliterator = this.transliterator.value ?: return@getOrPut ""
            val converted = try {
                // The single shared Transliterator is used by only one thread at a time.
                synchronized(transliterator) { transliterator.transliterate(c.toString()) }
            } catch (_: Throwable) {
                return@getOrPut ""
            }
            val builder = StringBuilder(converted.length)
            // NFD splits off accents, and keeping only ASCII letters then drops tone marks, digits
            // and spaces.
            for (ch in Normalizer.normalize(converted, Normalizer.Form.NFD)) {
                if (ch in 'A'..'Z' || ch in 'a'..'z') builder.append(ch.lowercaseChar())
            }
            builder.toString()
        }
    }

    // No table of known readings ships with the app, so every reading comes from the transliterator.
    private fun loadReadingMap(): Map<String, List<String>> = emptyMap()
}

/** RomLibrary orders version languages through this name. */
typealias LanguageOrder = TitleSorter
