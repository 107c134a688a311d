package app.library

/** The monitor that save planning and building hold. */
object LibraryLocks {
    @JvmField val state = Any()
}
