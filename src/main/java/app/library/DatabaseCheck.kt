package app.library

/** What openAndCheck found in a library database file. */
abstract class DatabaseCheck

// The three outcomes under the names their callers use.
typealias DatabaseReadable = CodeResult
typealias DatabaseTooNew = CodeCountResult
typealias DatabaseUnreadable = NameResult
typealias ReadFailure = NameResult
