package app.library

import app.capture.ManifestCodec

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

        /** A comma-separated language column ("en,ja"), blanks dropped. */
        @JvmStatic
        fun parseLanguageList(text: String): ArrayList<String> =
            text.split(',').map { it.trim() }.filterTo(ArrayList()) { it.isNotEmpty() }
    }
}
