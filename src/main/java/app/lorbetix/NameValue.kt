package app.lorbetix

/** A session setting change, the note line `S\tname\tvalue`. */
data class NameValue(val name: String, val value: String)
