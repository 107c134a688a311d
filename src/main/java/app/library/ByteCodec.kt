package app.library

/** Hex text of byte strings (sha1 digests), the form save files and map keys are named by. */
object ByteCodec {
    /** Lowercase hex, two digits a byte. */
    @JvmStatic
    fun toHex(bytes: ByteArray): String = FileNames.sha1Hex(bytes)

    @JvmStatic
    fun toText(bytes: ByteArray): String = toHex(bytes)
}
