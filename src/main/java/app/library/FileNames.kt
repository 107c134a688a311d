package app.library

import app.capture.ManifestCodec
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Base of several result classes (CatalogResult, DataSourceResult, EmptyResult, NamedResult, Ready),
 * whose companion holds the hex, digest and corrupt-pack helpers their neighbours call.
 */
abstract class FileNames {
    companion object {
        /** Lowercase hex, two digits a byte, the form sha1 keys and file names use. */
        @JvmStatic
        fun hexOf(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

        @JvmStatic
        fun toHex(bytes: ByteArray): String = hexOf(bytes)

        @JvmStatic
        fun encode(bytes: ByteArray): String = hexOf(bytes)

        @JvmStatic
        fun sha1Hex(sha1: ByteArray): String = hexOf(sha1)

        @JvmStatic
        fun sha256Hex(bytes: ByteArray): String = ManifestCodec.sha256Hex(bytes)

        /** The error a video pack whose files do not match its manifest or marker fails with. */
        @JvmStatic
        fun fail(): StatusException = StatusException(ErrorReason.CORRUPT, null)

        @JvmStatic
        fun throwCorrupt(): Nothing = throw fail()

        /** [NameResolver.resolveInfo] under the name PeerRegistry calls it by. */
        @JvmStatic
        fun resolveGame(
            identification: Identification?,
            correction: UserCorrectionRow?,
            versionGameId: Long?,
            versionKind: String?,
            languages: Collection<String>,
            baseVersionId: Long?,
        ): ResolvedInfo = NameResolver.resolveInfo(identification, correction, versionGameId, versionKind, languages, baseVersionId)

        /**
         * Rebuilds pack [name] into [target] from the installed [previous] file and a downloaded
         * [delta] (a bsdiff "BSDIFF40" patch). A previous file that is not the delta's base, or a
         * malformed patch, fails as corrupt; the caller checks [target] against [expected].
         */
        @JvmStatic
        fun rebuild(name: String, delta: File, previous: File, target: File, expected: ExpectedPack, release: ReleaseDelta) {
            if (!previous.isFile) throwCorrupt()
            val old = previous.readBytes()
            if (ManifestCodec.sha256Hex(old) != release.fromSha256) throwCorrupt()
            val patch = delta.readBytes()
            if (patch.size < 32 || String(patch, 0, 8, Charsets.US_ASCII) != "BSDIFF40") throwCorrupt()
            val ctrlLen = offtin(patch, 8)
            val diffLen = offtin(patch, 16)
            val newSize = offtin(patch, 24)
            if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patch.size ||
                newSize > Int.MAX_VALUE || newSize != expected.sizeBytes
            ) throwCorrupt()
            fun block(from: Long, length: Long): InputStream =
                BZip2CompressorInputStream(ByteArrayInputStream(patch, from.toInt(), length.toInt()))
            val out = ByteArray(newSize.toInt())
            DataInputStream(block(32, ctrlLen)).use { ctrl ->
                DataInputStream(block(32 + ctrlLen, diffLen)).use { diff ->
                    DataInputStream(block(32 + ctrlLen + diffLen, patch.size - 32 - ctrlLen - diffLen)).use { extra ->
                        val triple = ByteArray(24)
                        var oldPos = 0L
                        var newPos = 0
                        while (newPos < out.size) {
                            ctrl.readFully(triple)
                            val add = offtin(triple, 0)
                            val copy = offtin(triple, 8)
                            val seek = offtin(triple, 16)
                            if (add < 0 || copy < 0 || newPos + add + copy > out.size) throwCorrupt()
                            diff.readFully(out, newPos, add.toInt())
                            // Diff bytes are added to the old bytes at the same offset where the old file has them.
                            for (i in 0 until add.toInt()) {
                                val at = oldPos + i
                                if (at >= 0 && at < old.size) out[newPos + i] = (out[newPos + i] + old[at.toInt()]).toByte()
                            }
                            newPos += add.toInt()
                            oldPos += add
                            extra.readFully(out, newPos, copy.toInt())
                            newPos += copy.toInt()
                            oldPos += seek
                        }
                    }
                }
            }
            target.writeBytes(out)
        }

        // bsdiff's 8-byte little-endian sign-and-magnitude integer.
        private fun offtin(buf: ByteArray, at: Int): Long {
            var y = (buf[at + 7].toLong() and 0x7f)
            for (i in 6 downTo 0) y = (y shl 8) or (buf[at + i].toLong() and 0xff)
            return if (buf[at + 7].toInt() and 0x80 != 0) -y else y
        }

        /** A comma-separated language column ("en,ja"), blanks dropped. */
        @JvmStatic
        fun parseLanguageList(text: String): ArrayList<String> =
            text.split(',').map { it.trim() }.filterTo(ArrayList()) { it.isNotEmpty() }
    }
}
