package app.library

/** Receiver of the function references OperationFunction1 opcodes 5 and 6 are bound to: takes one line of text. */
interface LanPeer {
    fun help(text: String)
}
