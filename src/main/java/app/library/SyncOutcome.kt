package app.library

/** How one batch of the cloud sync scheduler ended. */
enum class SyncOutcome { COMPLETE, FAILED }
