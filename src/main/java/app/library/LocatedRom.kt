/*
 * Holds one located ROM file's identity, name, status and identification details as plain values,
 * with no behavior.
 */
package app.library

/**
 * The generated equals and hashCode compare sha1 by array identity, so two copies holding equal
 * bytes in separate arrays are unequal.
 */
data class LocatedRom(
    val romFileId: Long,
    val fileName: String,
    val status: String,
    val sha1: ByteArray,
    val firstSeen: Long,
    val outcome: String?,
    val versionId: Long?,
    val gameId: Long?,
    val pending: Boolean,
    val inferredLanguage: String?,
    val headerGameCode: String?,
)
