package app.library

data class SyncComparison(
    val decision: SyncDecision,
    val revision: SyncRevision? = null,
)
