package app.parse

/** One decoded cheat operation; anchor and span are set when a block closes. */
data class Instruction(
    var opcode: String,
    var width: Int,
    val address: Long,
    var value: Long,
    var count: Int,
    val flags: Int,
    var addressStep: Int,
    var valueStep: Int,
) {
    var anchor: Int = 0
    var span: Int = 0
}
