/*
 * Holds a preview's item count, byte size and publish callback.
 */
package app.bridge

data class Preview(
    val count: Int,
    val bytes: Long,
    val publish: Function1<Any?, Any?>,
)
