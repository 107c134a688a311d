package app.language

/** Padded size with the SHA-1 digests for zero and 0xFF padding. */
data class PaddedHashes(val paddedSize: Long, val sha1Zero: DigestBytes, val sha1Ff: DigestBytes)
