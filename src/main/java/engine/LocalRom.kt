package engine

/** A ROM file of the local catalog, by content: its SHA-1 and its size in bytes. */
class LocalRom(val sha1: ByteArray, val size: Long)
