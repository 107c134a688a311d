/*
 * Represents one LAN sync message and encodes it into a binary frame.
 */
package app.library

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

data class SyncLanPacket(
    val operation: SyncOperationCode,
    val id: String,
    val bytes: ByteArray? = null,
    val history: ByteArray? = null,
    val status: ItemStatus? = null,
) {
    /** The LAN transport's name for [encode]. */
    fun toBytes(): ByteArray = encode()

    /**
     * Writes the int 1, then the operation, id and status names as UTF strings, with an empty
     * status when it is null.
     */
    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { d ->
            d.writeInt(1)
            d.writeUTF(operation.name)
            d.writeUTF(id)
            d.writeUTF(status?.name ?: "")
            for (blob in listOf(bytes, history)) {
                // A blob over 16 MiB fails here, and a null blob is written as length -1.
                require(blob == null || blob.size <= 16 * 1024 * 1024)
                d.writeInt(blob?.size ?: -1)
                if (blob != null) d.write(blob)
            }
        }
        return out.toByteArray()
    }
}
