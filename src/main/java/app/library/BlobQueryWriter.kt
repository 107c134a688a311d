/*
 * Binds the owner id, the version and the byte payload onto a statement binder, always in that
 * order, when invoked as a function.
 */
package app.library

class BlobQueryWriter(
    private val ownerId: Long,
    private val version: Long,
    private val payload: ByteArray,
) : (StatementBinder) -> Unit {
    override fun invoke(statement: StatementBinder) {
        statement.bindLong(ownerId)
        statement.bindLong(version)
        statement.bindBlob(payload)
    }
}
