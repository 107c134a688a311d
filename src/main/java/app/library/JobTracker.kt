package app.library

/** The library session's job tracker over its database; nothing reads it yet. */
class JobTracker(storage: LibraryDatabase)
