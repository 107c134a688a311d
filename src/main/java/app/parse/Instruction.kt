package app.parse

/** One decoded cheat operation; anchor and span are set when a block closes. */
data class Instruction(
    val opcode: String,
    val width: Int,
    val address: Long,
    val value: Long,
    val count: Int,
    val flags: Int,
    val addressStep: Int,
    val valueStep: Int,
) {
    var anchor: Int = 0
    var span: Int = 0
}
