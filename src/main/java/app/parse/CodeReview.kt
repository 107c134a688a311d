/*
 * Bundles code lines with an optional codebreaker string and an optional problem text.
 */
package app.parse

data class CodeReview(
    val lines: List<CodeLine>,
    val codebreaker: String?,
    val problem: String?
)
