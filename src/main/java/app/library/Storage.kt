package app.library

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Where a stored document lives: on this device or on the WebDAV server. */
enum class StorageLocation { LOCAL, REMOTE }

/** A document to store under [name] at [location]. */
class WriteRequest(val location: StorageLocation, val name: String, val bytes: ByteArray)

/** A document to read from [location]. */
class ReadRequest(val location: StorageLocation, val name: String)

/** Told how a write ended. */
fun interface WriteCallback {
    fun onWritten(status: WriteStatus)
}

/** How a document write ended. */
typealias WriteResult = WriteStatus

/** A store of named documents. */
interface Storage {
    fun write(request: WriteRequest, callback: WriteCallback): WriteResult

    fun read(request: ReadRequest): ReadResult
}

/** Documents as files of [directory]; a write replaces the file whole. */
class LocalStorage(private val directory: File) : Storage {
    override fun write(request: WriteRequest, callback: WriteCallback): WriteResult {
        directory.mkdirs()
        val target = File(directory, request.name)
        val stage = File(directory, request.name + ".new")
        stage.writeBytes(request.bytes)
        Files.move(stage.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        callback.onWritten(WriteStatus.COMMITTED)
        return WriteStatus.COMMITTED
    }

    override fun read(request: ReadRequest): ReadResult {
        val file = File(directory, request.name)
        return if (file.isFile) ReadResult(true, file.readBytes()) else ReadResult(false, ByteArray(0))
    }
}
