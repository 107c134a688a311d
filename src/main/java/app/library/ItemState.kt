package app.library

/**
 * What a sync plan does with one unit, from comparing the two sides' values. The order is the one
 * LanSyncSession reads by ordinal (1 first side, 2 second side, 4 chosen side).
 */
enum class ItemState {
    SAME,
    FIRST,
    SECOND,
    MERGE,
    CONFLICT,
    UNAVAILABLE,
}
