/*
 * Holds the edit form's lines and text, two flags and an optional problem.
 */
package app.parse

data class EditForm(
    val lines: List<CodeLine>,
    val text: String,
    val explainConversion: Boolean,
    val canSave: Boolean,
    val problem: String?
) {
    /**
     * True only when some line has the mark 可用 and canSave is false.
     */
    fun hasUsableLine() = lines.any { it.mark == "可用" } && !canSave
}
