/*
 * Builds one PlayFacts from tracked play sessions and external playtime rows by summing both kinds
 * of play time and picking the latest play moment and end method.
 */
package app.library

/**
 * Hechos de juego: tiempo jugado (ms), momento de la última partida y
 * cómo terminó esa partida.
 */
data class PlayFacts(
    val playTimeMs: Long,
    val lastPlayedAt: Long?,
    val lastEndMethod: String?,
) {
    val lastEndedMethod: String? get() = lastEndMethod
}

fun computeTotals(
    sessions: List<PlaySessionRow>, external: List<ExternalPlaytimeRow>
): PlayFacts {
    // A session with a null duration adds zero.
    val trackedMs = sessions.sumOf { it.playDurationMs ?: 0L }
    // Rows are grouped by device, folder and core, and each group adds only its largest
    // accumulatedMs, so rows of 100 and 250 in one group add 250.
    val externalMs =
        external.groupBy { Triple(it.deviceId, it.retroarchFolderUri, it.core) }.values.sumOf { rows -> rows.maxOf { it.accumulatedMs } }
    // Null when there are no sessions and no external row has lastPlayedAt.
    val lastPlayedAt = (sessions.map { it.startedAt } + external.mapNotNull { it.lastPlayedAt }).maxOrNull()
    // Ties on startedAt go to the larger sessionId; the result is null when no session passes the
    // filter.
    val lastEndMethod = sessions.filter { it.settled && it.launchKind == "" }.maxWithOrNull(
        compareBy(PlaySessionRow::startedAt, PlaySessionRow::sessionId))?.endMethod
    return PlayFacts(trackedMs + externalMs, lastPlayedAt, lastEndMethod)
}
