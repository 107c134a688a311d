package app.library

/** A listed ROM with its sort key and name (CursorRowMapper kinds 2 and 3 select them). */
data class ListedRom(val sortKey: String, val name: String)
