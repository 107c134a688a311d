package app.bridge

import app.library.Shelf as PreferencesHolder
import app.library.SortKeys
import app.library.SortPreferences
import app.library.TitleSorter

/** 仅在 tab 已知且取值合法时记住该 tab 的排序值。 */
class TabValueSetter(
    val tab: String,
    val value: String,
    val grouped: Boolean,
) : Function1<Any?, Any?> {
    /**
     * An unknown tab, or a value not allowed for the tab and grouping, is ignored.
     */
    override fun invoke(p1: Any?): Unit {
        val preferences = p1 as PreferencesHolder
        val sort = preferences.sortPrefs.value as SortPreferences
        if (tab in TitleSorter.filterTypes) {
            if (value in SortKeys.tabSortKeys(tab, grouped)) {
                sort.savedSorts[SortKeys.categoryKey(tab, grouped)] = value
                // The selection is always stored, but it is persisted only while remember-sort is on.
                if (sort.rememberSort) {
                    val key = SortKeys.categoryKey(tab, grouped)
                    sort.store.putGlobalSetting(key, value)
                }
            }
        }
    }
}
