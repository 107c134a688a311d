package app.library

/**
 * Where a ROM's sync units belong: the cartridge ("game:<id>" when the catalog knows the game,
 * else the ROM key) and the ROM key; named tells whether the cartridge is a catalog game.
 */
data class Placement(val cartridgeId: String?, val romFileId: String?, val named: Boolean)
