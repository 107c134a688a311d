package app.library

import kotlin.enums.EnumEntries

/** Kind of a sync unit; the name is written to JSON as "kind". */
enum class ItemKind { USER, PLAY, SAVE, HISTORY;

    companion object {
        @JvmField val ENTRIES: EnumEntries<ItemKind> = entries
    }
}

typealias SyncKind = ItemKind
typealias EntryKind = ItemKind
