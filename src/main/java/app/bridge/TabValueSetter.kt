package app.bridge

import app.library.PreferencesHolder
import app.library.SortKeys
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
        val sort = preferences.sortPreferences
        if (tab in TitleSorter.filterTypes) {
            if (value in SortKeys.allowedValues(tab, grouped)) {
                sort.selections[SortKeys.key(tab, grouped)] = value
                // The selection is always stored, but onChange fires only while live.
                if (sort.live) {
                    val key = SortKeys.key(tab, grouped)
                    sort.onChange(key, value)
                }
            }
        }
    }
}
