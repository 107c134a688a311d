package app.library

/**
 * Both fields are nullable and may be null independently.
 */
internal data class SyncLanSide(
	val savedAt: Long?,
	val text: String?
)
