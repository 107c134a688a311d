/*
 * Finds the first match at or after startIndex and returns its index and matched length, or null
 * if there is none. When a is 0, c is a char array and any of its chars matches with length 1,
 * with b choosing case-insensitive matching. Otherwise c is a list of strings.
 */
package kotlin.text


class a_2(
    val c: Any,
    val b: Boolean,
    val a: Int,
) : (CharSequence, Int) -> Pair<Int, Int>? {
    override fun invoke(input: CharSequence, startIndex: Int): Pair<Int, Int>? {
        when (a) {
            0 -> {
                val index = input.indexOfAny(c as CharArray, startIndex, b)
                return if (index < 0) null else Pair(index, 1)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val strings = c as List<String>
                val ignoreCase = b
                // A single string matched case-sensitively takes the direct indexOf path.
                val matchResult: Pair<Int, String>? = if (!ignoreCase && strings.size == 1) {
                    val firstValue = strings.single()
                    val index = input.indexOf(firstValue, startIndex, false)
                    if (index >= 0) Pair(index, firstValue) else null
                } else {
                    // Otherwise each index from max(startIndex, 0) through input.length is tried,
                    // and the first index where any string matches wins.
                    val firstIgnoreCase = startIndex.coerceAtLeast(0).rangeTo(input.length).asSequence().firstOrNull { index ->
                        strings.firstOrNull { string -> (if (input is String) {
                                string.regionMatches(0, input, index, string.length, ignoreCase)
                            } else string.regionMatchesImpl(0, input, index, string.length, ignoreCase)) } != null
                    }
                    // At that index the earliest matching string in list order is kept, so ["a",
                    // "ab"] searched in "ab" gives (0, 1).
                    val firstValueIgnoreCase = firstIgnoreCase?.let { Pair(it, strings.first { candidate ->
                        (if (input is String) candidate.regionMatches(0, input, firstIgnoreCase, candidate.length, ignoreCase)
                        else candidate.regionMatchesImpl(0, input, firstIgnoreCase, candidate.length, ignoreCase)) })
                    }
                    firstValueIgnoreCase
                }
                return matchResult?.let { Pair(it.first, it.second.length) }
            }
        }
    }
}
