package app.library

/** A labelled entry in an ordered, grouped list (ColumnMapper kinds 3-8 read it). */
data class IndexedEntry(val label: String, val key: String, val order: Int, val group: String)
