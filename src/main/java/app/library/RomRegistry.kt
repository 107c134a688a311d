package app.library

/** The games RomLibrary.loadGames read, keyed by rom_file_id. */
data class RomRegistry(val entries: Map<Long, GameEntry>) {
    // RomAction's name for the entries.
    val store: Map<Long, GameEntry> get() = entries

    /** The entry of a "rom:<id>" token; null for another form or an id not loaded. */
    fun getRecord(id: String): GameEntry? = RomIds.parseRomId(id)?.let { entries[it] }

    fun find(id: String): GameEntry? = getRecord(id)
}
