/*
 * Pairs a SyncUnit2 with a SyncValue, compared as one value.
 */
package app.library

data class SyncHistoryChoice(val unit: SyncUnit2, val value: SyncValue)
