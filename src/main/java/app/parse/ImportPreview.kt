package app.parse

/**
 * Result of an import preview parse.
 *
 * @property fileError whole-file error, or null
 * @property entries parsed entries
 */
data class ImportPreview(
    val fileError: String?,
    val entries: List<ImportedCheat>,
)
