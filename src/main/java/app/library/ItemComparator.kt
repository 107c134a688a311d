/*
 * Orders two DetailGameHit rows by a sort key that the primary flag selects (sortPinyin when true,
 * sortEn when false). When the keys are equal, it falls back to comparing display names.
 */
package app.library

class ItemComparator(private val primary: Boolean) : (DetailGameHit, DetailGameHit) -> Int {
    override fun invoke(a: DetailGameHit, b: DetailGameHit): Int {
        val aKey = if (primary) a.sortPinyin else a.sortEn
        val bKey = if (primary) b.sortPinyin else b.sortEn
        if (aKey != bKey) return aKey.compareTo(bKey)
        // When primary is set, displayNameEn is compared and displayNameZh stands in if it is
        // empty. Otherwise the roles swap, so a row with only one name still sorts by that name.
        val aName = if (primary) a.displayNameEn.ifEmpty { a.displayNameZh } else a.displayNameZh.ifEmpty { a.displayNameEn }
        val bName = if (primary) b.displayNameEn.ifEmpty { b.displayNameZh } else b.displayNameZh.ifEmpty { b.displayNameEn }
        return aName.compareTo(bName)
    }

    /** [invoke] as a Comparator's compare, for callers that hold untyped rows. */
    fun compare(a: Any?, b: Any?): Int = invoke(a as DetailGameHit, b as DetailGameHit)
}
