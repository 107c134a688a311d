/*
 * Pairs a modification time with file bytes, and compares and hashes the array by content, so
 * equal bytes with equal times make equal values.
 */
package app.library

data class PackedFile(val modifiedMs: Long, val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean = other is PackedFile && bytes.contentEquals(other.bytes) && modifiedMs == other.modifiedMs
    override fun hashCode(): Int = 31 * bytes.contentHashCode() + modifiedMs.hashCode()
    override fun toString(): String = "PackedFile(bytes=${bytes.contentToString()}, modifiedMs=$modifiedMs)"
}
