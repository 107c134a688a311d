package support

import app.library.Shelf
import app.library.SortPreferences

/**
 * Showcase switches stored with the library: [kind] 0 "remember list position", 1 "remember sort"
 * (which also takes effect on the shelf's sort preferences at once).
 */
class FlagCall(val kind: Int, val enabled: Boolean) : (Shelf) -> Any? {
    override fun invoke(shelf: Shelf): Any? {
        val value = if (enabled) "on" else "off"
        when (kind) {
            0 -> shelf.database.syncTracker.putGlobalSetting("记住列表位置", value)
            else -> {
                (shelf.sortPrefs.value as SortPreferences).rememberSort = enabled
                shelf.database.syncTracker.putGlobalSetting("记住排序", value)
            }
        }
        return Unit
    }
}
