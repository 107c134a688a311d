package app.library

/**
 * Where a ROM's saves belong: the game key ("game:<id>") when the catalog knows the game, else the
 * ROM key ("rom:<id>") in both places; inCatalog tells which.
 */
data class Placement(val gameKey: String?, val romKey: String?, val inCatalog: Boolean)
