package app.parse

/**
 * A parsed cheat from an imported cheat file.
 *
 * @property description cheat name
 * @property groupName imported group name or label
 * @property originalText source code text as parsed
 * @property lineCount number of code lines in [originalText]
 * @property rejected true if the entry was rejected
 * @property reason rejection reason, or null
 * @property codebreaker resolved codebreaker code, or null
 */
data class ImportedCheat(
    val description: String,
    val groupName: String,
    val originalText: String,
    val lineCount: Int,
    val rejected: Boolean,
    val reason: String?,
    val codebreaker: String?,
)
