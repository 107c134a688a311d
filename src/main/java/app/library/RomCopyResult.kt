package app.library

import java.io.File

/** 复制 ROM 的结果。 */
data class RomCopyResult(
    val manifest: File,
    val copied: Int,
    val total: Int,
    val bytes: Long,
    val cancelled: Boolean,
)
