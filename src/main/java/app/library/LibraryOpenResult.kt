package app.library

/** Outcome of LibraryStore.openLibrary: FailureResult holds the opened database, CancelResult the problem. */
abstract class LibraryOpenResult

/** Outcome of LibraryStore.openOrCreateLibrary: SetChangeError holds the session, LinkChangeError the problem. */
abstract class SessionOpenResult
