package app.library

/** Phase of a running video pack task. */
enum class OpState {
    CHECKING,
    COPYING,
    COMMITTING,
}
