package app.library

/** Which way a value must travel between two revisions of one sync unit. */
enum class SyncDirection {
    SAME,
    FIRST_TO_SECOND,
    SECOND_TO_FIRST,
    CONFLICT,
    INCOMPLETE,
}
