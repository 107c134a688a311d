package app.library

import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The LAN greeting and a sync packet over plain loopback sockets. The session's own TLS link needs
 * the device keystore's identity, so the packet is carried here without it.
 */
@RunWith(RobolectricTestRunner::class)
class LanLoopbackTest {
    private val loopback = InetAddress.getLoopbackAddress()

    /** Sends [bytes] from a fresh client and hands the accepted side to [read]. */
    private fun <T> exchange(bytes: ByteArray, read: (Socket) -> T): T =
        ServerSocket(0, 1, loopback).use { server ->
            Socket(loopback, server.localPort).use { client ->
                client.getOutputStream().write(bytes)
                client.shutdownOutput()
                server.accept().use(read)
            }
        }

    @Test fun greetingAnnouncesPortAndLabelAndAPacketCrossesTheLink() {
        val greeting = GreetingReader.GREET_MAGIC + byteArrayOf(0x1F, 0x90.toByte()) + "Pixel 8".toByteArray()
        val peer = exchange(greeting) { GreetingReader.read(it) }
        assertEquals(8080, peer.port)
        assertEquals("Pixel 8", peer.label)

        val unit = byteArrayOf(1, 2, 3, 4)
        val sent = SyncLanPacket(SyncOperationCode.APPLY, "save:a:1:PROGRESS", unit, null, ItemStatus.COMMITTED)
        val received = exchange(sent.encode()) { decodeSyncPacket(it.getInputStream().readBytes()) }
        assertEquals(SyncOperationCode.APPLY, received.operation)
        assertEquals("save:a:1:PROGRESS", received.id)
        assertArrayEquals(unit, received.bytes)
        assertNull(received.history)
        assertEquals(ItemStatus.COMMITTED, received.status)
        // Trailing bytes after the two blobs are refused.
        assertThrows(IllegalArgumentException::class.java) { decodeSyncPacket(sent.encode() + 0) }
    }

    @Test fun otherTrafficGoesOnToTlsWithEveryByteAndSilenceIsRefused() {
        // A TLS ClientHello is no greeting: it is admitted, and nothing it sent is lost.
        val hello = byteArrayOf(0x16, 0x03, 0x01, 0x00, 0x05)
        exchange(hello) { socket ->
            val peer = GreetingReader.read(socket)
            assertTrue(peer.accepted)
            assertNull(peer.port)
            val replay = PrefixedSocket(socket, peer.prefix ?: ByteArray(0))
            assertArrayEquals(hello, replay.getInputStream().readBytes())
        }
        // The magic with version 0 announces nothing.
        assertNull(exchange(GreetingReader.GREET_MAGIC + byteArrayOf(0, 0)) { GreetingReader.read(it) }.port)
        assertFalse(exchange(ByteArray(0)) { GreetingReader.read(it) }.accepted)
    }

    @Test fun anUnreachablePeerIsANetworkFailure() {
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        val error = assertThrows(ConnectException::class.java) { Socket(loopback, closedPort).close() }
        assertEquals("network", SyncPlanner.classifyFailure(RuntimeException("link", error)))
    }
}
