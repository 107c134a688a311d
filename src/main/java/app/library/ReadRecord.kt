/*
 * Holds whether a header checked out, its write time in milliseconds and an optional byte array,
 * and prints under the name Read.
 */
package app.library

internal data class ReadRecord(val headerOk: Boolean, val writtenAtMs: Long, val shot: ByteArray?) {
    override fun equals(other: Any?): Boolean = other is ReadRecord &&
        headerOk == other.headerOk && writtenAtMs == other.writtenAtMs &&
        shot === other.shot

    override fun hashCode(): Int {
        var result = headerOk.hashCode()
        result = 31 * result + writtenAtMs.hashCode()
        // A null shot hashes as 0.
        result = 31 * result + (shot?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String = "Read(headerOk=$headerOk, writtenAtMs=$writtenAtMs, shot=${shot.contentToString()})"
}
