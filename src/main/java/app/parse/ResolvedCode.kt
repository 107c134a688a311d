package app.parse

/**
 * Result of resolving an imported code into a codebreaker code.
 *
 * @property codebreaker resolved code, or null when not resolved
 * @property reason failure reason, or null
 * @property lineCount code lines in the source text
 */
data class ResolvedCode(
    val codebreaker: String?,
    val reason: String?,
    val lineCount: Int,
)
