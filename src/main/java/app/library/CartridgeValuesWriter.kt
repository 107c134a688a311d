package app.library

import android.content.ContentValues

/**
 * ContentValues para un cartucho GBA en caché: identidad (sha1, tamaño, crc32,
 * md5), momento en que se vio por primera vez y la clave de contenido.
 */
class CartridgeValuesWriter(
    val sha1: ByteArray,
    val size: Long,
    val crc32: Long,
    val md5: ByteArray,
    val firstSeenAt: Long,
) : (ContentValues) -> Unit {
    override fun invoke(values: ContentValues) {
        values.put("sha1", sha1)
        values.put("size", size)
        values.put("crc32", crc32)
        values.put("md5", md5)
        values.put("first_seen_at", firstSeenAt)
        // Every row gets fixed kind, platform and state, regardless of the identity values.
        values.put("content_kind", "cartridge")
        // The content key is derived from sha1 and size, so it always agrees with those identity
        // columns.
        values.put("content_key", SyncUtils.buildCartridgeKey(sha1, size))
        values.put("scan_platform", "gba")
        values.put("scan_platform_state", "known")
    }
}
