/*
 * Wraps digest bytes with equality and hashing based on their content, and prints them as
 * lowercase hex.
 */
package app.language

class DigestBytes(val bytes: ByteArray) {
    /**
     * Adding 0x100 keeps the leading zero: 0x0A becomes "10a", then "0a".
     */
    fun toHex(): String = bytes.joinToString("") { byte ->
        ((byte.toInt() and 0xff) + 0x100).toString(16).substring(1)
    }

    override fun equals(other: Any?): Boolean = other is DigestBytes && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = toHex()
}
