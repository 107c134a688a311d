package app.library

/**
 * Both fields are nullable and may be null independently.
 */
data class SyncLanSide(
	val savedAt: Long?,
	val text: String?
)
