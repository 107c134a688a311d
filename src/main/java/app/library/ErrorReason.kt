package app.library

/** Why a video pack operation failed; the name goes to the UI as "reason". */
enum class ErrorReason { NOT_VIDEO, UNSUPPORTED, CORRUPT, ZIP_LIMIT, SPACE, READ, WRITE, COMMIT, CANCELLED, INTERRUPTED, BUSY }
