/*
 * Runs one periodic job for a sync connection, and which constructor is used, told apart only by
 * argument order, fixes the mode. With the connection first it is the heartbeat sender; with the
 * stream first it is the idle-timeout watchdog. The heartbeat writes while holding the
 * connection's writeLock. The watchdog decides while holding the session's stateLock but reports
 * the failure only after releasing it.
 */
package app.library

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/** 连接的定时任务：模式 0 发送心跳帧，模式 1 检查是否超时。 */
internal class ConnectionTask : Runnable {
    val mode: Int
    val stream: PairingSession
    val connection: SyncConnection

    constructor(connection: SyncConnection, stream: PairingSession) {
        mode = 0
        this.connection = connection
        this.stream = stream
    }

    constructor(stream: PairingSession, connection: SyncConnection) {
        mode = 1
        this.stream = stream
        this.connection = connection
    }

    override fun run() {
        when (mode) {
            0 -> {
                try {
                    synchronized(connection.writeLock) {
                        // No heartbeat is sent once the connection is closed, heartbeats are
                        // disabled or the end has been written.
                        if (!connection.closed && connection.heartbeatEnabled && !connection.endWritten) {
                            // 空负载的心跳帧，帧类型 8
                            connection.writeFrame(ByteArray(0), 8)
                            connection.heartbeatTx++
                        }
                    }
                } catch (error: Exception) {
                    stream.fail(error)
                }
            }
            else -> {
                val timedOut = synchronized(stream.stateLock) {
                    // Times out only an active, not yet failed session that has been idle for at
                    // least timeoutMillis: for example, 30000 ms is compared as 30,000,000,000 ns
                    // against nanoTime minus lastActivityNanos.
                    if (stream.active && !stream.failed.get() &&
                        System.nanoTime() - connection.lastActivityNanos >= TimeUnit.MILLISECONDS.toNanos(stream.timeoutMillis)
                    ) {
                        stream.failure.set(SocketTimeoutException())
                        stream.failed.set(true)
                        true
                    } else {
                        false
                    }
                }
                if (timedOut) {
                    // Marking failed under the lock means a later run skips this session; fail
                    // itself runs outside stateLock with the stored SocketTimeoutException.
                    stream.fail(stream.failure.get()!!)
                }
            }
        }
    }
}
