package app.parse

/**
 * codebreaker and reason are both nullable.
 */
data class Decoded(
    val ops: List<Instruction>,
    val codebreaker: String?,
    val publish: Boolean,
    val reason: String?
)
