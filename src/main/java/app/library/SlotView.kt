/*
 * Immutable display state of one slot, with its kept history and a pending flag that both default
 * to empty or false.
 */
package app.library

data class SlotView(
  val id: String,
  val empty: Boolean,
  val readable: Boolean,
  val writtenAt: Long,
  val shotPath: String?,
  val hasReplaced: Boolean
, val kept: List<HistoryView> = emptyList(), val pending: Boolean = false)
