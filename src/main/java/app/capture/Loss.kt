/*
 * Names one lost history entry with its optional write time and source.
 */
package app.capture

data class Loss(
    val name: String,
    val writtenAt: Long?,
    val source: String?
)
