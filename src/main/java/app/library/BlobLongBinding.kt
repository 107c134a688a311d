/*
 * Binds its blob, then its long, to each binder it is invoked with.
 */
package app.library

class BlobLongBinding(
    private val blob: ByteArray,
    private val value: Long,
) : (StatementBinder) -> Unit {
    override fun invoke(binder: StatementBinder) {
        binder.bindBlob(blob)
        binder.bindLong(value)
    }
}
