package app.library

/**
 * Pairs a unit with a value; neither may be null.
 */
internal data class SyncHistoryChoice(val unit: SyncHistoryUnit, val value: SyncHistoryValue)
