package app.library

/** What a sync plan does with one unit, from comparing the two sides' values. */
enum class ItemState {
    UNAVAILABLE,
    SAME,
    MERGE,
    FIRST,
    SECOND,
    CONFLICT,
}
