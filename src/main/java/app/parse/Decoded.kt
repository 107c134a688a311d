/*
 * Holds an optional codebreaker string, an optional reason, a list of Instruction and a publish
 * flag.
 */
package app.parse

data class Decoded(
    val codebreaker: String?,
    val reason: String?,
    val ops: List<Instruction>,
    val publish: Boolean
)
