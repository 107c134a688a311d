package app.library

/** Outcome of attaching a pack database to the library connection. */
abstract class AttachResult

// The outcomes under the names LibraryDatabase and LibrarySession use.
typealias AttachedDatabaseResult = RangeProgress
typealias ReadyDatabaseResult = NamedProgress
typealias FailedAttachResult = IndexedProgress
typealias RestoreProgress = AttachResult
