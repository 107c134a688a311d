package app.library

/** A ROM's three-part sort key, region and title (CursorRowMapper kinds 25-28 select them). */
data class RomSortRow(val key: Key, val region: String, val title: String) {
    data class Key(val primary: String, val secondary: String, val tertiary: String)
}
