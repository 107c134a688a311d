/*
 * Describes one save entry by file name, optional folder name and detail, path and member path.
 */
package app.library

data class SaveRow(
    val fileName: String,
    val folderName: String?,
    val detail: String?,
    val path: String,
    val memberPath: String,
) {
    /**
     * Prints as Row(...) with all five fields, not under the class name.
     */
    override fun toString(): String =
        "Row(fileName=$fileName, folderName=$folderName, detail=$detail, path=$path, memberPath=$memberPath)"
}
