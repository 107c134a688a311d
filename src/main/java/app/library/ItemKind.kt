package app.library

/** Kind of a sync unit; the name is written to JSON as "kind". */
enum class ItemKind { USER, PLAY, SAVE, HISTORY }

typealias SyncKind = ItemKind
typealias EntryKind = ItemKind
