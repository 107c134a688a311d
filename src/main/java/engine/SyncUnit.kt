package engine

/**
 * What one LAN sync unit key names, for lan_unit(): its scope (play, save, history, a setting or
 * favorite scope), the cartridge and ROM file it belongs to, the item inside it, and whether the
 * unit could be named from the local catalog.
 */
data class SyncUnit(
    val scope: String,
    val cartridgeId: String?,
    val romFileId: String?,
    val item: String?,
    val named: Boolean,
)
