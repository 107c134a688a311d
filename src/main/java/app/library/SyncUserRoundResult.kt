package app.library

/**
 * Holds one sync round's item states by key, plus any conflicts and an interruption flag.
 */
data class SyncUserRoundResult(
    val items: Map<String, ItemState>,
    val conflicts: Map<String, String> = emptyMap(),
    val interrupted: Boolean = false,
)
