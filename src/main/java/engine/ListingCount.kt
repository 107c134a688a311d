package engine

/** How many cartridges a shelf listing holds. */
data class ListingCount(val count: Int) {
    /** The scan progress's name for the count. */
    val listed: Int get() = count
}
