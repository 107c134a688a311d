package app.library

/** Receiver of the function references OperationFunction0 opcodes 12/13 and OperationFunction1 opcode 14 are bound to. */
interface CoverGlyph {
    fun saveSession(): Any?

    fun cancelPending(): Any?

    fun encrypt(text: String): Any?
}
