package engine

/** Whether the library has an open database to answer from. */
data class LibraryReadiness(val ready: Boolean)
