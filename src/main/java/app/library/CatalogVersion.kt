/*
 * Immutable record of one catalog version of a game, with its languages.
 */
package app.library

internal data class CatalogVersion(
    val gameId: Long,
    val kind: String,
    val region: String?,
    val rev: Int?,
    val note: String?,
    val baseVersionId: Long?,
    val languages: List<String>,
)
