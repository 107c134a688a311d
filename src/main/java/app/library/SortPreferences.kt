/*
 * Loads remembered sort choices at construction, but only when the 记住排序 setting reads on. A
 * category's saved sort is kept only if it is one of that category's tab sort keys; missing or
 * other values are ignored.
 */
package app.library

import app.bridge.OperationFunction1
import app.library.SettingsDao as SettingsStore

class SortPreferences(
    val reader: OperationFunction1,
    val store: SettingsStore,
    val writer: OperationFunction1,
) {
    var rememberSort: Boolean = false
    val savedSorts: MutableMap<String, String> = mutableMapOf()

    init {
        rememberSort = reader.invoke("记住排序") == "on"
        if (rememberSort) {
            for ((type, desc) in sortOptions) {
                val saved = reader.invoke(SortKeys.categoryKey(type, desc)) as String?
                if (saved != null && SortKeys.tabSortKeys(type, desc).contains(saved)) {
                    savedSorts[SortKeys.categoryKey(type, desc)] = saved
                }
            }
        }
    }

    companion object {
        val groupKeys = setOf("series", "genre", "publisher")
        /**
         * Each filter type gives one (type, false) option. Series, genre and publisher also get
         * (type, true), so genre yields both.
         */
        val sortOptions: List<Pair<String, Boolean>> = TitleSorter.filterTypes.flatMap { type ->
            if (type in groupKeys) listOf(type to false, type to true) else listOf(type to false)
        }
    }
}
