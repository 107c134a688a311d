package app.language

/**
 * An unresolved match with its reason and the candidate game ids.
 */
data class Pending(val reason: MatchSource, val candidateGameIds: List<Long>)
