/*
 * Holds one version of a game, with an optional base version and a languages list that defaults to
 * empty.
 */
package app.library

data class VersionDetail(
    val versionId: Long,
    val gameId: Long,
    val kind: String,
    val region: String,
    val rev: Int,
    val flags: String,
    val note: String,
    val nointro: String,
    val baseVersionId: Long?,
    val baseRegion: String?,
    val languages: List<String> = emptyList(),
)
