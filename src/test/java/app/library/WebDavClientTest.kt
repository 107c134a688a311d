/*
 * Tests the WebDAV client against a loopback HTTP server that serves canned responses in order and
 * records each request's header lines. Each test builds a client on that server's address and
 * calls download or upload. It then takes the recorded headers from the queue to check the
 * conditional header that the client sent. The server answers strictly in sequence, so the
 * responses given to server must follow the order of the client's calls.
 */
package app.library

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The WebDAV document exchange against a loopback server: conditional reads and writes. */
@RunWith(RobolectricTestRunner::class)
class WebDavClientTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Header lines of each request, in arrival order; take() blocks until the server thread has
     * put the next one, which keeps the test in step with the server.
     */
    private val requests = LinkedBlockingQueue<List<String>>()

    /** A server answering each request with the next of [responses]; returns its address. */
    private fun server(vararg responses: String): String {
        // Port 0 lets the system choose a free port, and the socket listens on loopback only.
        val server = ServerSocket(0, 4, loopback)
        thread {
            // One accept per canned response; after the last one, use closes the server socket, so
            // any further request finds nothing listening.
            server.use { responses.forEach { response -> it.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                // Reads the request line and headers up to the blank line that ends the head, or
                // until the stream ends.
                val head = generateSequence { input.readLine()?.takeIf(String::isNotEmpty) }.toList()
                // The body length comes from Content-Length, matched case-insensitively; with no
                // such header there is no body, e.g. a GET reads 0 characters while an upload of
                // "[1]" reads 3.
                val length = head.firstOrNull { h -> h.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                repeat(length) { input.read() }
                // The headers are queued before the response is written, so when the client's call
                // returns, its request is already waiting in the queue.
                requests.put(head)
                socket.getOutputStream().write(response.toByteArray())
            } } }
        }
        // The returned address ends in /dav, and each test hands it to the client as its base.
        return "http://${loopback.hostAddress}:${server.localPort}/dav"
    }

    /**
     * Every client gets the same fixed credential provider; the first test checks that this exact
     * Authorization value reaches the server.
     */
    private fun client(address: String) = WebDavClient(address) { "Basic dXNlcjpwdw==" }

    @Test fun documentIsReadWithItsTagAndWrittenOnlyOverThatVersion() {
        val client = client(server(
            "HTTP/1.1 200 OK\r\nETag: \"v1\"\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}",
            "HTTP/1.1 412 Precondition Failed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
            "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
            "HTTP/1.1 201 Created\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
        ))
        // The 200 reply yields the body bytes in last and the ETag, quotes included, in save.
        val current = client.download("users.json")
        assertArrayEquals("{}".toByteArray(), current.last as ByteArray)
        assertEquals("\"v1\"", current.save)
        assertTrue(requests.take().contains("Authorization: Basic dXNlcjpwdw=="))
        // Another writer got there first: compare again.
        assertEquals(WriteStatus.RECOMPARE, client.upload("users.json", current, "[1]".toByteArray()))
        // The upload carries the tag from the download in If-Match, and the server's 412 comes
        // back as RECOMPARE, not as an exception.
        assertTrue(requests.take().contains("If-Match: \"v1\""))
        // An absent document is created only while it stays absent.
        val absent = client.download("play.json")
        // A 404 yields a result whose body is null rather than an error.
        assertNull(absent.last)
        // Drops the GET's headers so that the next take() returns the upload's.
        requests.take()
        assertEquals(WriteStatus.COMMITTED, client.upload("play.json", absent, "[]".toByteArray()))
        // With no tag to match, the write is conditioned on the document not existing yet.
        assertTrue(requests.take().contains("If-None-Match: *"))
    }

    @Test fun weakTagsBadNamesAndAnUnreachableServerAreRefused() {
        val weak = client(server("HTTP/1.1 200 OK\r\nETag: W/\"v1\"\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}"))
        // A weak W/ tag is refused, because If-Match compares tags strongly.
        assertEquals("conditional-write-unavailable", assertThrows(ServerErrorException::class.java) { weak.download("users.json") }.message)
        // A name that climbs out of the base with .. is refused.
        assertThrows(IllegalArgumentException::class.java) { weak.download("../users.json") }
        // Binding and then closing a socket yields a port with no listener, so connecting to it
        // fails with IOException.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        assertThrows(IOException::class.java) { client("http://${loopback.hostAddress}:$closedPort/dav").download("users.json") }
    }
}
