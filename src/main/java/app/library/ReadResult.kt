package app.library

/** What a bounded read got: [ok] when all requested bytes came, and the bytes read so far. */
data class ReadResult(val ok: Boolean, val bytes: ByteArray)
