/*
 * Returns the sort mode saved for this tab and flag in a shelf's sort preferences, and falls back
 * to defaultSortMode when nothing is saved.
 */
package app.bridge

import app.library.SortKeys
import app.library.SortPreferences
import app.library.Shelf as SortStateHolder
import app.library.defaultSortMode

internal class LabelLookup(val tab: String, val flag: Boolean) :
    ((SortStateHolder) -> Any?) {
    override fun invoke(holder: SortStateHolder): Any? {
        val preferences = holder.sortPrefs.value as SortPreferences
        val savedSorts = preferences.savedSorts
        return savedSorts[SortKeys.categoryKey(tab, flag)]
            ?: defaultSortMode(tab, flag)
    }
}
