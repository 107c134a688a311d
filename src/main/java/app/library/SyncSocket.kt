package app.library

typealias SaveRecord = SyncHistoryArchive

typealias Proto = SyncPlaySnapshot

/** Receiver of the function references OperationFunction1 opcodes 12 and 13 are bound to: encodes sync documents. */
interface SyncSocket {
    fun encodeArchive(archive: SaveRecord): ByteArray

    fun encodePlay2(proto: Proto): ByteArray
}
