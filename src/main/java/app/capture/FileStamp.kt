/*
 * Records a file path with an optional hash and its modification time.
 */
package app.capture

data class FileStamp(
    val path: String,
    val hash: String?,
    val modifiedAt: Long
)
