/*
 * Mutable state shared by the steps of a parse. addBlock appends Instruction records to blocks,
 * while pendingBlock holds the index of an open block that closeBlock later finishes. switchMode
 * sets mode and reloads stackState from one of RomPatchCodec's keys. closeBlock must only be
 * called while pendingBlock is set.
 */
package app.parse

class ParseState {
    var lastValue: Int? = null
    var inBlock = false
    var pendingBlock: Int? = null
    var mode = 0
    var elapsed = 0L
    var depth = 0
    var lastMark: Long? = null
    var flagA = false
    var flagB = false
    val blocks = mutableListOf<Instruction>()
    var stackState = longArrayOf(0, 0, 0, 0)
    val flags = longArrayOf(0)
    var counters = IntArray(48)
    val extraState = longArrayOf(0, 0, 0, 0)

    /**
     * Builds an Instruction from the arguments plus two trailing zeros, appends it to blocks and
     * returns it.
     */
    fun addBlock(
        kind: String,
        offset: Int = 0,
        start: Long = 0,
        length: Long = 0,
        level: Int = 1,
        extra: Int = 0
    ): Instruction = Instruction(kind, offset, start, length, level, extra, 0, 0).also { blocks.add(it) }

    /**
     * distance is the number of blocks added after the pending one. An anchor of 0 counts as unset
     * and receives distance; otherwise span gets distance minus anchor. E.g. a pending index of 2
     * with 6 blocks gives anchor 3, and closing that block again at 9 blocks gives span 6 − 3 = 3.
     * Throws when pendingBlock is null.
     */
    fun closeBlock() {
        val index = pendingBlock ?: error("没有条件块")
        val distance = blocks.size - index - 1
        val block = blocks[index]
        if (block.anchor != 0) block.span = distance - block.anchor else block.anchor = distance
        pendingBlock = null
    }

    /**
     * Modes 1 and 2 take the first four values of firstKey and modes 3 and 4 those of secondKey,
     * zero-padded if shorter; other modes keep stackState. copyOf gives stackState its own array,
     * so later writes don't touch the codec's keys.
     */
    fun switchMode(newMode: Int) {
        mode = newMode
        stackState = when (newMode) {
            1, 2 -> RomPatchCodec.firstKey.copyOf(4)
            3, 4 -> RomPatchCodec.secondKey.copyOf(4)
            else -> stackState
        }
    }
}
