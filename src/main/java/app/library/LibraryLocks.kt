package app.library

/** The monitor that save planning and building hold: SaveFiles' lock, which buildSaveFiles checks. */
object LibraryLocks {
    @JvmField val state: Any = SaveFiles.LOCK
}
