package app.language

import app.bridge.AppHelpers
import java.text.Normalizer

/**
 * Normalizes a title for matching:
 *  1) strip bracketed content (parens, square brackets and their fullwidth variants)
 *  2) strip a leading code of 4+ digits followed by a dash
 *  3) NFKC + lowercase
 *  4) unify ß→ss / ς→σ
 *  5) collapse synonyms (greedy longest match)
 *  6) replace roman numerals (ii→2) in every word after the first
 *  7) trailing kanji number → arabic digits
 *  8) strip the keywords advance / gba
 *  9) remove the particles 与之的和及の
 * 10) drop whitespace, punctuation and symbols
 */
object TitleNormalizer {
  // bracketed content; the patterns are applied repeatedly until nothing changes, so nested brackets go innermost first
  val bracketPatterns: List<Regex> = listOf(
    Regex("""\([^()]*\)"""),
    Regex("""（[^（）]*）"""),
    Regex("""\[[^\[\]]*\]"""),
    Regex("""【[^【】]*】"""),
  )

  /**
   * Each pass removes only the innermost groups, since a pattern cannot span its own bracket kind.
   * For example, "a (b (c) d)" becomes "a (b   d)" and then "a  ". Every pass shortens the text,
   * so the loop ends, and unmatched brackets are kept.
   */
  fun stripBracketed(text: String): String {
    var cur = text
    while (true) {
      var next = cur
      // Each group becomes a space so the words on either side of it stay apart.
      for (p in bracketPatterns) next = p.replace(next, " ")
      if (next == cur) return cur
      cur = next
    }
  }

  // leading code of 4 or more decimal digits followed by a dash
  val leadingCodePattern = Regex("""^\p{Nd}{4,}\s*-\s*""")

  // hardware/platform keywords, only when not adjacent to another ascii letter or digit
  val advanceGbaPattern = Regex("""(?<![a-z0-9])(?:advance|gba)(?![a-z0-9])""")

  // roman numerals, matched against a whole word
  val romanNumerals: Map<String, String> = mapOf(
    "i" to "1",
    "ii" to "2",
    "iii" to "3",
    "iv" to "4",
    "v" to "5",
    "vi" to "6",
    "vii" to "7",
    "viii" to "8",
    "ix" to "9",
    "x" to "10",
    "xi" to "11",
    "xii" to "12",
    "xiii" to "13",
    "xiv" to "14",
    "xv" to "15",
    "xvi" to "16",
    "xvii" to "17",
    "xviii" to "18",
    "xix" to "19",
    "xx" to "20",
  )

  // single kanji digits; 十 is handled separately to build numbers up to 99
  val kanjiDigits: Map<Char, Int> = mapOf(
    '零' to 0,
    '〇' to 0,
    '一' to 1,
    '二' to 2,
    '两' to 2,
    '三' to 3,
    '四' to 4,
    '五' to 5,
    '六' to 6,
    '七' to 7,
    '八' to 8,
    '九' to 9,
  )
  val kanjiDigitChars: Set<Char> = kanjiDigits.keys + '十'

  // particles dropped from titles
  val particles: String = "与之的和及の" // 与之的和及の

  // Unicode punctuation and symbol categories dropped from the result
  val excludedCharTypes: Set<Int> = setOf(
    java.lang.Character.OTHER_PUNCTUATION.toInt(),
    java.lang.Character.DASH_PUNCTUATION.toInt(),
    java.lang.Character.START_PUNCTUATION.toInt(),
    java.lang.Character.END_PUNCTUATION.toInt(),
    java.lang.Character.CONNECTOR_PUNCTUATION.toInt(),
    java.lang.Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
    java.lang.Character.FINAL_QUOTE_PUNCTUATION.toInt(),
    java.lang.Character.MATH_SYMBOL.toInt(),
    java.lang.Character.CURRENCY_SYMBOL.toInt(),
    java.lang.Character.MODIFIER_SYMBOL.toInt(),
    java.lang.Character.OTHER_SYMBOL.toInt(),
  )

  /**
   * Returns the normalized form of [text] used for title matching.
   */
  fun normalize(text: String): String {
    // strip bracketed content and the leading code, then NFKC + lowercase
    val cut = stripBracketed(text)
    // NFKC runs before lowercase so fullwidth and compatibility forms fold to plain letters that
    // the later ascii patterns can match.
    val nfkc = Normalizer.normalize(leadingCodePattern.replace(cut, ""), Normalizer.Form.NFKC).lowercase()

    // unify ß→ss / ς→σ
    val collapsed =
      if (nfkc.any { it == 'ß' || it == 'ς' }) {
        buildString(nfkc.length) {
          for (ch in nfkc) {
            when (ch) {
              'ß' -> append("ss")
              'ς' -> append('σ')
              else -> append(ch)
            }
          }
        }
      } else {
        nfkc
      }

    // Synonyms: from each position extend the substring while it is in secondary,
    //   remember the longest one found in primary and replace it
    val primary = Defaults.primary.value
    // Every prefix of a primary key must also be in secondary, because the extension stops at the
    // first prefix missing from it.
    val secondary = Defaults.secondary.value
    val cooked =
      buildString(collapsed.length) {
        val n = collapsed.length
        var i = 0
        while (i < n) {
          var best: String? = null
          var bestEnd = 0
          var sub = collapsed.substring(i, i + 1)
          var k = i
          while (k < n && sub in secondary) {
            if (sub in primary) {
              best = sub
              bestEnd = k
            }
            k += 1
            // Stops here so substring never runs past the end of the text.
            if (k >= n) break
            sub = collapsed.substring(i, k + 1)
          }
          if (best != null) {
            append(primary.getValue(best))
            // With "ab" in primary and "abc" not in secondary, "abcd" becomes primary["ab"]
            // followed by "cd".
            i = bestEnd + 1 // continue right after the replaced match
          } else {
            append(collapsed[i])
            i += 1
          }
        }
      }
    // Roman numerals: split into whitespace / non-whitespace runs; the first word stays as it is,
    //   every later word that is a roman numeral becomes digits
    val spaceSplit = ArrayList<String>()
    var runFrom = 0
    // Runs alternate between whitespace and non-whitespace, and joined in order they rebuild
    // cooked exactly.
    while (runFrom < cooked.length) {
      val ws = AppHelpers.isWhitespaceOrSpace(cooked[runFrom])
      var runTo = runFrom
      while (runTo < cooked.length && AppHelpers.isWhitespaceOrSpace(cooked[runTo]) == ws) runTo += 1
      spaceSplit.add(cooked.substring(runFrom, runTo))
      runFrom = runTo
    }
    if (cooked.isEmpty()) spaceSplit.add("")
    val sb = StringBuilder(cooked.length)
    var firstWordSeen = false
    for (part in spaceSplit) {
      val allWs = part.indices.all { AppHelpers.isWhitespaceOrSpace(part[it]) }
      if (part.isEmpty() || allWs) {
        sb.append(part)
      } else if (!firstWordSeen) {
        firstWordSeen = true
        sb.append(part)
      } else {
        // The lookup uses the whole run, so "iii," stays as it is because the comma belongs to the
        // word. "rocky ii" becomes "rocky 2".
        sb.append(romanNumerals[part] ?: part)
      }
    }
    val withRoman = sb.toString()

    // A trailing kanji number (ignoring trailing whitespace) up to 99 becomes arabic digits
    val end = withRoman.trimEnd { AppHelpers.isWhitespaceOrSpace(it) }.length
    var runStart = end
    // 十 is in kanjiDigitChars, so it joins the run even though it has no digit value of its own.
    while (runStart > 0 && withRoman[runStart - 1] in kanjiDigitChars) runStart -= 1
    val converted =
      if (runStart == end) {
        withRoman
      } else {
        val run = withRoman.substring(runStart, end)
        val arabic: Int? =
          when {
            // For example, 十五 gives 15, 三十 gives 30 and 二十三 gives 23. Runs such as 一二 or 十十 give
            // null and stay unchanged.
            run.length == 1 && run[0] in kanjiDigits -> kanjiDigits.getValue(run[0])
            run == "十" -> 10
            run.startsWith("十") && run.length == 2 && run[1] in kanjiDigits ->
              kanjiDigits.getValue(run[1]) + 10
            '十' in run -> {
              val idx = run.indexOf('十')
              val lhs = run.substring(0, idx)
              val rhs = run.substring(idx + 1)
              if (lhs.length == 1 &&
                lhs[0] in kanjiDigits &&
                (rhs.isEmpty() || (rhs.length == 1 && rhs[0] in kanjiDigits))
              ) {
                kanjiDigits.getValue(lhs[0]) * 10 + (if (rhs.isEmpty()) 0 else kanjiDigits.getValue(rhs[0]))
              } else {
                null
              }
            }
            else -> null
          }
        // Only the run is replaced, and the trailing whitespace after it is kept.
        if (arabic != null) withRoman.substring(0, runStart) + arabic + withRoman.substring(end) else withRoman
      }

    // replace hardware/platform keywords with a space
    var s = advanceGbaPattern.replace(converted, " ")
    // drop particles
    for (c in particles) s = s.replace(c.toString(), "")
    // drop whitespace and every char of an excluded punctuation/symbol type
    val kept =
      buildString(s.length) {
        for (ch in s) {
          if (AppHelpers.isWhitespaceOrSpace(ch)) continue
          // The check works per UTF-16 unit, so both halves of a supplementary character have the
          // SURROGATE type and are kept.
          if (java.lang.Character.getType(ch) in excludedCharTypes) continue
          append(ch)
        }
      }
    return kept
  }
}
