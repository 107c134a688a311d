package app.language

/**
 * Each bracket style has its own capture group, so only one group is non-empty per match; nested
 * brackets match only the innermost pair.
 */
private val bracketPattern = Regex("""\[([^\[\]]*)]|\(([^()]*)\)|（([^（）]*)）|【([^【】]*)】""")

/**
 * "T-En" and "t-en foo" match, but "T-Eng" does not, because a word boundary or the end must
 * follow "en".
 */
private val englishTagPattern = Regex("""(?i)^t-en(?:\b|$)""")

private val variantGroups = mapOf(
    "简" to listOf("简体中文"),
    "简体" to listOf("简体中文"),
    "简体版" to listOf("简体中文"),
    "繁" to listOf("繁体中文"),
    "繁体" to listOf("繁体中文"),
    "繁体版" to listOf("繁体中文"),
    "官中" to listOf("简体中文"),
)

private val mixedScriptTags = setOf("简&繁", "简繁", "简体&繁体")

private val languageNames = mapOf(
    "en" to "英语", "fr" to "法语", "de" to "德语", "es" to "西班牙语",
    "it" to "意大利语", "nl" to "荷兰语", "sv" to "瑞典语", "da" to "丹麦语",
    "pt" to "葡萄牙语", "ja" to "日语", "ko" to "韩语", "zh" to "简体中文",
    "no" to "挪威语", "fi" to "芬兰语",
)

/**
 * Keeps first-insertion order, so earlier tags decide the order of the result.
 */
private fun addUnique(value: String, into: MutableList<String>) {
    if (value !in into) into.add(value)
}

private fun addAllUnique(values: List<String>, into: MutableList<String>) {
    values.forEach { addUnique(it, into) }
}

/**
 * Infers languages from bracketed tags and keywords in each name. If the names disagree,
 * the result of the entry ranked first by the comparator is used.
 */
fun inferLanguages(names: List<SeenName>): List<String> {
    val all = names.mapIndexed { index, name ->
        val text = name.entryName
        val result = mutableListOf<String>()
        // Empty brackets such as "[]" give no non-empty group and are skipped.
        bracketPattern.findAll(text).map { it.groupValues.drop(1).firstOrNull { group -> group.isNotEmpty() } }.filterNotNull().forEach { tag ->
            when {
                // Mixed tags are checked first, so "简繁" adds both scripts.
                tag in mixedScriptTags -> addAllUnique(listOf("简体中文", "繁体中文"), result)
                tag in variantGroups -> addAllUnique(variantGroups.getValue(tag), result)
                englishTagPattern.containsMatchIn(tag) -> addUnique("英语", result)
                else -> {
                    // Only used when every comma/plus separated part is a known language code
                    tag.split(',', '+').map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.map { languageNames[it.lowercase()] }?.takeIf { langs -> langs.all { it != null } }?.map { it!! }?.let { addAllUnique(it, result) }
                }
            }
        }
        // Whole-text keywords run after the bracket tags, so their languages are appended after
        // any found in brackets.
        if ("简&繁" in text || "简繁" in text) addAllUnique(listOf("简体中文", "繁体中文"), result)
        if ("繁体" in text) addUnique("繁体中文", result)
        if ("简体" in text) addUnique("简体中文", result)
        if ("英化" in text) addUnique("英语", result)
        // A fallback used only when nothing else matched.
        if (result.isEmpty() && listOf("汉化版", "中文版", "官中").any { it in text }) addUnique("简体中文", result)
        Triple(name, index, result)
    }.filter { it.third.isNotEmpty() }
    if (all.isEmpty()) return emptyList()
    val first = all.first().third
    // List equality depends on order, so the same languages in a different order count as
    // disagreement.
    if (all.all { it.third == first }) return first
    // The earliest-seen name wins (an archive before its inner entry), and ties go to the earlier
    // name.
    return all.minWith(compareBy<Triple<SeenName, Int, List<String>>>({ (name, _, _) -> name.seenAtMillis }, { (_, index, _) -> index })).third
}
