/*
 * hasGame, hasLanguages, hasKind and hasBase flag their paired values; name has no flag.
 */
package app.library

data class PendingPatch(
    val hasGame: Boolean,
    val gameId: String?,
    val hasLanguages: Boolean,
    val languages: List<String>,
    val hasKind: Boolean,
    val kind: String?,
    val hasBase: Boolean,
    val baseId: String?,
    val name: String?,
)
