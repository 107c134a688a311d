/*
 * Wraps a TLS socket as a framed sync channel in which each frame is an int kind, an int length
 * and then that many body bytes. Reads are serialized on readLock and writes on writeLock, so one
 * reader and one writer can run at the same time. confirmPairing sends the pairing code and, when
 * it matches, stores the peer's fingerprint through storePairing. isReady needs the connection
 * open, pairing confirmed and peerVerified set from outside, and isVerified additionally needs
 * equal local and peer digests. Protocol errors go through fail, which records the error and
 * closes the socket before throwing.
 */
package app.library

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.SSLSocket

class SyncConnection(
    private val sslSocket: SSLSocket,
    private val socket: Socket,
    private val config: SettlementManager,
    private val deviceId: String,
    val fingerprint: String,
    val expectedCode: String?,
    val initiator: Boolean,
    val peerLabel: String,
    val deviceName: String,
) : AutoCloseable {
    /**
     * All frame I/O uses these two streams over sslSocket; the plain socket is only touched by
     * closeAll.
     */
    private val input = DataInputStream(sslSocket.getInputStream())
    private val output = DataOutputStream(sslSocket.getOutputStream())
    private val readLock = Any()
    /**
     * Public, so callers can hold it across several writes to keep them together.
     */
    val writeLock = Any()

    @Volatile
    private var pairingConfirmed = false

    @Volatile
    var peerVerified = false

    @Volatile
    var localHash: ByteArray? = null

    @Volatile
    private var peerHash: ByteArray? = null

    @Volatile
    var closed = false
        private set

    @Volatile
    var failure: IOException? = null
        private set
    /**
     * Not volatile; it is only set inside writeLock by sendClose.
     */
    var endWritten = false
        private set

    @Volatile
    var heartbeatEnabled = false

    @Volatile
    private var heartbeatRx = 0L

    @Volatile
    var heartbeatTx = 0L

    /**
     * Updated only after a whole frame body has arrived, so a half-read frame does not count as
     * activity.
     */
    @Volatile
    private var lastReadNanos = System.nanoTime()

    /**
     * readState and writeState name the step a frame read or write has reached; they are only
     * reset to idle on success, so after a blocked or failed call describeState shows where it
     * stopped.
     */
    @Volatile
    private var readState = "idle"

    @Volatile
    private var writeState = "idle"

    @Volatile
    private var lastWriteNanos = System.nanoTime()

    /** The peer's device id, as link arbitration compares it. */
    val peerId: String get() = deviceId

    /** When the peer was last heard from (any frame read). */
    val lastActivityNanos: Long get() = lastReadNanos

    // The plan digests under a pairing session's names: the one sent (local) and the one received
    // from the peer; acknowledged once both agree.
    var sentDigest: ByteArray?
        get() = localHash
        set(value) { localHash = value }
    /**
     * This setter assigns directly, without the size and readiness checks or the defensive copy in
     * setPeerHash.
     */
    var receivedDigest: ByteArray?
        get() = peerHash
        set(value) { peerHash = value }
    val acknowledged: Boolean get() = isVerified()

    fun send(bytes: ByteArray, kind: Int) = writeFrame(bytes, kind)

    fun isOpen(): Boolean = !closed

    /** An acknowledgement awaited for a review message, and when waiting for it ends. */
    var pendingAck: ByteArray? = null
    var pendingDeadline: Long? = null

    fun isPlanConfirmed(): Boolean = isVerified()

    fun readFrame(expectedKind: Int, maxPayload: Int): ByteArray = readSyncMessage(expectedKind, maxPayload)

    /**
     * Locks on this rather than on either I/O lock. The code is sent as a kind 1 frame whether or
     * not it matches; a mismatch, including a null expectedCode, leaves pairingConfirmed false so
     * another attempt is possible.
     */
    fun confirmPairing(code: String) {
        synchronized(this) {
            check(!pairingConfirmed) { "pairing already confirmed" }
            require(code.length <= 64)
            writeFrame(code.toByteArray(Charsets.US_ASCII), 1)
            if (code == expectedCode) {
                pairingConfirmed = true
                // storePairing returns without storing unless peerVerified is already true.
                storePairing()
            }
        }
    }

    fun setPeerHash(hash: ByteArray) {
        require(hash.size == 32) // SHA-256 digest
        check(isReady()) // only accepted once paired and the peer is verified
        // Copied so that later changes to the caller's array cannot alter the comparison.
        peerHash = hash.copyOf()
    }

    fun isVerified(): Boolean {
        if (!isReady()) return false
        val localDigest = localHash ?: return false
        val peerDigest = peerHash ?: return false
        // Constant-time comparison; close clears both digests, so a closed connection is never
        // verified.
        return MessageDigest.isEqual(localDigest, peerDigest)
    }

    fun isReady(): Boolean = !closed && pairingConfirmed && peerVerified

    // Property forms that pairing code reads.
    val isReady: Boolean
        @JvmName("readyState") get() = isReady()
    val isVerified: Boolean
        @JvmName("verifiedState") get() = isVerified()

    /**
     * A kind 6 frame throws SyncException without closing, while a wrong kind or a bad size closes
     * via fail. For example, with maxPayload 1024, a size of 2000 or a negative size fails.
     */
    fun readSyncMessage(expectedKind: Int, maxPayload: Int): ByteArray = synchronized(readLock) {
        readState = "frame_kind"
        val kind = input.readInt()
        if (kind == 6) throw SyncException() // peer ended the stream
        if (kind != expectedKind) fail("unexpected sync message")
        readState = "frame_size"
        val size = input.readInt()
        if (size !in 0..maxPayload) fail("sync message too large")
        readState = "frame_body"
        val bytes = ByteArray(size)
        input.readFully(bytes)
        lastReadNanos = System.nanoTime()
        readState = "idle"
        bytes
    }

    fun writeFrame(bytes: ByteArray, kind: Int) = synchronized(writeLock) {
        check(!closed) // no writes after close
        writeState = "frame_write"
        // Checked before anything is written, so an oversized body never leaves a partial frame on
        // the stream.
        require(bytes.size <= if (kind == 4) 33619968 else 16777216)
        // kind 4 frames get a larger size bound than the others
        output.writeInt(kind)
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
        lastWriteNanos = System.nanoTime()
        writeState = "idle"
    }

    /**
     * Worked cases: kind 3 with size 32 passes; kind 8 with size 0 passes only after
     * heartbeatEnabled is set; kind 2 with size 100 passes.
     */
    fun readControlMessage(): Pair<Int, ByteArray> = synchronized(readLock) {
        check(isReady())
        readState = "control_kind"
        val kind = input.readInt()
        if (kind == 6) throw SyncException() // peer ended the stream
        if (kind !in setOf(2, 3, 5, 8)) {
            fail("unexpected sync control")
        }
        readState = "control_size"
        val size = input.readInt()
        // kind 2 may carry up to 16 MiB; heartbeats (8) are empty and only accepted once enabled;
        // the other kinds carry exactly 32 bytes
        if (size !in 0..16777216 ||
            kind != 2 && (if (kind == 8) !heartbeatEnabled || size != 0 else size != 32)
        ) fail("invalid sync control")
        readState = "control_body"
        val bytes = ByteArray(size)
        input.readFully(bytes)
        lastReadNanos = System.nanoTime()
        // heartbeatRx is counted here, while heartbeatTx is public so the sending side can count.
        if (kind == 8) heartbeatRx++
        readState = "idle"
        kind to bytes
    }

    /**
     * Writes the same kind 6, length 0 end marker that readers turn into SyncException. It does
     * not set closed.
     */
    fun sendClose() {
        synchronized(writeLock) {
            if (closed) return
            endWritten = true
            writeState = "end_write"
            output.writeInt(6)
            output.writeInt(0)
            output.flush()
        }
    }

    /**
     * Stores the peer on first use, then requires that later pairings from the same deviceId bring
     * the same fingerprint. The fingerprint and the reserved labels entry share one editor, so a
     * single commit writes both.
     */
    fun storePairing() {
        if (!isReady()) return
        val label = deviceName.takeUnless { it.isBlank() }
        require(deviceId != config.store)
        // Throws ClassCastException when config.cache is not a PeerRegistry.
        val store = config.cache as PeerRegistry
        // the labels entry and keys containing NUL are reserved
        require(!(deviceId.isBlank() || deviceId == "\u0000labels" || deviceId.contains("\u0000")))
        synchronized(store.labels) {
            val existing = store.labels.getString(deviceId, null)
            check(existing == null || existing == fingerprint) { "paired device key changed" }
            val editor = store.labels.edit().putString(deviceId, fingerprint)
            val storedLabel = label?.takeUnless { it.isBlank() }
            if (storedLabel != null) {
                val labels = store.loadLabels()
                labels.put(deviceId, storedLabel)
                editor.putString("\u0000labels", labels.toString())
            }
            check(editor.commit()) { "pairing storage failed" }
        }
    }

    /**
     * Declared Nothing so callers can use it as an expression that never returns.
     */
    private fun fail(message: String): Nothing {
        val error = IOException(message)
        failure = error
        close()
        throw error
    }

    fun closeAll() {
        closed = true
        localHash = null
        peerHash = null
        try {
            socket.close()
        } finally {
            sslSocket.close()
        }
    }

    override fun close() {
        closed = true
        localHash = null
        peerHash = null
        sslSocket.close()
    }

    /**
     * Ages are whole milliseconds from nanoTime; a last read 2.5 s ago shows read_age_ms=2500.
     */
    fun describeState(): String =
        "read=$readState write=$writeState read_age_ms=${(System.nanoTime() - lastReadNanos) / 1_000_000} " +
                "write_age_ms=${(System.nanoTime() - lastWriteNanos) / 1_000_000} " +
                "read_timeout_ms=${sslSocket.soTimeout} keepalive=${sslSocket.keepAlive} " +
                "heartbeat=$heartbeatEnabled heartbeat_rx=$heartbeatRx heartbeat_tx=$heartbeatTx"
}
