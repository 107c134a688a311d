package app.language

/** Why reading a ROM file failed: it could not be read, or it changed while being read. */
enum class FailReason { UNREADABLE, CHANGED }
