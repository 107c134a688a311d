/*
 * Chinese and English names held as a pair and compared by value.
 */
package app.library

/** 中英文名称对。 */
data class LocalizedName(val nameZh: String, val nameEn: String) {
    override fun toString(): String = "NamePair(nameZh=$nameZh, nameEn=$nameEn)"
}
