package engine

/** How many cartridges a shelf listing holds. */
data class ListingCount(val count: Int)
