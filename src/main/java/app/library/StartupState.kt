package app.library

/** The outcome of preparing the library database at startup. */
sealed class StartupState {
    data class Ready(val store: LibraryDatabase) : StartupState()

    data class Recoverable(val problem: DatabaseProblem) : StartupState()
}

typealias LibraryOpened = StartupState.Ready
typealias LibraryFailed = StartupState.Recoverable
