/*
 * Holds a sync direction decision plus an optional revision, which is null by default.
 */
package app.library

data class SyncComparison(
    val decision: SyncDirection,
    val revision: SyncRevision? = null,
)
