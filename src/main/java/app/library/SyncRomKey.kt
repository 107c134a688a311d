package app.library

/** A cheat key parsed from a sync record: a catalog cheat of a version, or a custom cheat. */
sealed class SyncRomKey
