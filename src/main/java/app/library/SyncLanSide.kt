/*
 * Pairs one side's save time with its text; either may be null.
 */
package app.library

data class SyncLanSide(
	@JvmField val savedAt: Long?,
	@JvmField val text: String?
)
