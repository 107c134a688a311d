package app.lorbetix

/** Holds the loaded cheat entries and switches single entries on or off by key. */
class CheatStore {
    var entries: List<CheatEntry> = emptyList()

    fun setEntryEnabled(key: String, enabled: Boolean): Boolean {
        val index = entries.indexOfFirst { it.key == key }
        if (index < 0) return false
        // Replaces the list rather than mutating it; only the first matching key changes.
        val list = entries.toMutableList()
        list[index] = list[index].copy(enabled = enabled)
        entries = list
        return true
    }
}
