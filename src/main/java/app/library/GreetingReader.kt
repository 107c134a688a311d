package app.library

import java.net.Socket

/** The LAN greeting: four magic bytes, a 2-byte port, then the device label. */
object GreetingReader {
    val GREET_MAGIC: ByteArray get() = PACK_MAGIC

    fun read(socket: Socket): Outcome = socket.readOpeningBytes()
}
