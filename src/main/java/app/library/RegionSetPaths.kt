/*
 * Holds one label and eight path strings, one per image kind; EMPTY sets every field to the empty
 * string.
 */
package app.library

/** 某一地区集下各图种的展示资源路径。 */
data class RegionSetPaths(
    val label: String,
    val boxFront: String,
    val boxBack: String,
    val titleScreen: String,
    val screenshot: String,
    val logo: String,
    val boxSide: String,
    val boxBackZh: String,
    val boxBackEn: String,
) {
    companion object {
        /** 不含任何资源的空对象。 */
        val EMPTY = RegionSetPaths("", "", "", "", "", "", "", "", "")
    }
}
