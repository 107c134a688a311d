/*
 * Wraps a connected socket so that reads first return the prefix bytes and then continue from the
 * socket's own stream. Every other getter, setter and shutdown call goes to the wrapped socket,
 * while this object's own unconnected base socket is only closed.
 */
package app.library

import java.io.ByteArrayInputStream
import java.io.SequenceInputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress

class PrefixedSocket(private val socket: Socket, prefix: ByteArray) : Socket() {
    /**
     * The combined stream is built once, so each getInputStream call returns the same stream, with
     * the prefix read only once.
     */
    private val prefixedInput = SequenceInputStream(ByteArrayInputStream(prefix), socket.getInputStream())
    override fun close() {
        try {
            // The wrapped socket closes first, and the finally block still closes the base socket
            // if that throws.
            socket.close()
        } finally {
            super.close()
        }
    }
    override fun getInetAddress(): InetAddress? = socket.inetAddress; override fun getInputStream() = prefixedInput
    override fun getKeepAlive() = socket.keepAlive; override fun getLocalAddress(): InetAddress = socket.localAddress
    override fun getLocalPort() = socket.localPort; override fun getLocalSocketAddress(): SocketAddress? = socket.localSocketAddress
    override fun getOutputStream() = socket.getOutputStream(); override fun getPort() = socket.port
    override fun getRemoteSocketAddress(): SocketAddress? = socket.remoteSocketAddress; override fun getSoTimeout() = socket.soTimeout
    override fun getTcpNoDelay() = socket.tcpNoDelay; override fun isBound() = socket.isBound
    override fun isClosed() = socket.isClosed; override fun isConnected() = socket.isConnected
    override fun isInputShutdown() = socket.isInputShutdown; override fun isOutputShutdown() = socket.isOutputShutdown
    override fun setKeepAlive(on: Boolean) { socket.keepAlive = on }; override fun setSoTimeout(timeout: Int) { socket.soTimeout = timeout }
    override fun setTcpNoDelay(on: Boolean) { socket.tcpNoDelay = on }; override fun shutdownInput() = socket.shutdownInput(); override fun shutdownOutput() = socket.shutdownOutput()
}
