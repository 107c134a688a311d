package app.library

/** One listed change with its status (ColumnMapper kinds 14-16 read it). */
data class ChangeEntry(val status: String, val label: String, val key: String)
