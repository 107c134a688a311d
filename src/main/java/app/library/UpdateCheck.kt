package app.library

/** Result of checking the release manifest for an app update. */
interface UpdateCheck

typealias VerifiedRelease = UpdateCheck
typealias SyncStatus = UpdateCheck
