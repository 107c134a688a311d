/*
 * Matches file names against catalog titles by edit distance. rankCandidates turns each seen entry
 * name into normalized candidates, scores catalog titles that have the same digits by Levenshtein
 * similarity, and keeps the five best games. bestMatch accepts the top game only when it scores
 * high and is clearly ahead.
 */
package app.language

import app.language.TitleNormalizer.normalize as normalize2
import app.language.TitleNormalizer.stripBracketed
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object TitleMatcher {
    val DIGITS_PATTERN = Regex("[0-9]+")
    /**
     * Removes a leading number followed by a separator and a space, as in "012 - Name"; "12.Name"
     * stays as it is.
     */
    val LEADING_NUMBER_PATTERN = Regex("^\\s*[0-9]{1,6}\\s*[-_.]\\s+")
    val VERSION_SUFFIX_PATTERN = Regex("(?i)(?:\\s+v[0-9]+(?:\\.[0-9]+)*|(?:汉化|漢化|简体中文|簡體中文|繁体中文|繁體中文)(?:版)?)[\\s._-]*$")

    fun rankCandidates(evidence: RomEvidence, catalog: GameCatalog): List<Pair<Long, Double>> {
        val exactCandidates = evidence.seenNames.flatMap { evidenceName ->
            val stripped = stripBracketed(ArchiveSupport.stripArchiveExtension(evidenceName.entryName))
                .replace(LEADING_NUMBER_PATTERN, "")
                .let { name ->
                    var next = name
                    // Strips trailing version or Chinese-translation tags until none remain, so
                    // "Name v1.2 汉化版" loses both.
                    while (true) {
                        val stripped = next.replace(VERSION_SUFFIX_PATTERN, "")
                        if (stripped == next) {
                            break
                        }
                        next = stripped
                    }
                    next
                }
            // Split at the first whitespace that separates a CJK part from a non-CJK part
            val options = buildList {
                add(stripped)
                for (match in Regex("\\s+").findAll(stripped)) {
                    val left = stripped.substring(0, match.range.first).trim()
                    val right = stripped.substring(match.range.last + 1).trim()
                    // 0x4E00..0x9FFF is the CJK Unified Ideographs block; both sides are added
                    // only when exactly one side has such characters, as in "塞尔达 Zelda".
                    if (left.isNotEmpty() && right.isNotEmpty() && left.any { it.code in 0x4E00..0x9FFF } != right.any { it.code in 0x4E00..0x9FFF }) {
                        add(left)
                        add(right)
                        break
                    }
                }
            }
            val names = options.map(::normalize2).distinct()
            // names.first() is the normalized full name; split parts whose digits differ from it
            // are dropped.
            val baseNumbers = names.first().let { DIGITS_PATTERN.findAll(it).map { match -> match.value }.toSet() }
            names.filter { name ->
                DIGITS_PATTERN.findAll(name).map { match -> match.value }.toSet() == baseNumbers
            }
        }.filter { it.length >= 4 }.distinct()
        // Digits are kept as ordered lists, so a title must have the same numbers, in the same
        // order and count.
        val exactNumbers = exactCandidates.associateWith { name ->
            DIGITS_PATTERN.findAll(name).map { match -> match.value }.toList()
        }
        val scores = HashMap<Long, Double>()
        for ((title, gameId) in catalog.titles.value) {
            if (title.length < 4) {
                continue
            }
            val titleNumbers = DIGITS_PATTERN.findAll(title).map { it.value }.toList()
            for ((candidate, candidateNumbers) in exactNumbers) {
                if (candidateNumbers != titleNumbers) {
                    continue
                }
                val limit = max(candidate.length, title.length)
                // Skips pairs whose lengths differ by more than 28% of the longer one, because
                // their similarity could not then reach 0.72.
                if (abs(candidate.length - title.length).toDouble() / limit > 0.28) {
                    continue
                }
                // Levenshtein distance, one row at a time
                var row = IntArray(title.length + 1) { it }
                for (index in candidate.indices) {
                    val next = IntArray(title.length + 1)
                    next[0] = index + 1
                    for (column in title.indices) {
                        next[column + 1] = min(
                            min(next[column] + 1, row[column + 1] + 1),
                            row[column] + if (candidate[index] == title[column]) 0 else 1
                        )
                    }
                    row = next
                }
                // Divides by the longer length: "mario kart" against "mario karts" differs by 1 of
                // 11, which gives about 0.909.
                val similarity = 1.0 - row[title.length].toDouble() / limit
                if (similarity >= 0.72 && similarity > (scores[gameId] ?: 0.0)) {
                    scores[gameId] = similarity
                }
            }
        }
        // Highest score first, ties broken by the smaller game id, at most five.
        return scores.entries
            .sortedWith(compareByDescending<Map.Entry<Long, Double>> { it.value }.thenBy { it.key })
            .take(5)
            .map { it.key to it.value }
    }

    fun bestMatch(evidence: RomEvidence, catalog: GameCatalog, inferred: List<String>): GameResult? {
        val rankedCandidates = rankCandidates(evidence, catalog)
        val best = rankedCandidates.firstOrNull() ?: return null
        // A game is confirmed only with a score of at least 0.86 and a lead of at least 0.08 over
        // the runner-up, so 0.91 against 0.85 fails.
        val gameId = best.takeIf {
            it.second >= 0.86 && it.second - (rankedCandidates.getOrNull(1)?.second ?: 0.0) >= 0.08
        }?.first
        // An unconfirmed best still yields a result, with a null game id and all ranked ids kept
        // as pending.
        return GameResult(gameId, MatchMethod.FUZZY_NAME, gameId != null, Pending(MatchSource.FUZZY_NAME, rankedCandidates.map { it.first }), inferred)
    }
}
