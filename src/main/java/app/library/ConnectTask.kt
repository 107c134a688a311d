/*
 * Runs one outbound LAN connection attempt for owner: it binds a keep-alive socket to the network
 * that PackageHelpers.findWifiAddress returns, registers it under owner.lock, connects, upgrades
 * to TLS and hands it to openLink. On any failure it clears outboundBlocked, may record and
 * publish the error, then calls maybeSettle.
 */
package app.library

import android.net.Network
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

internal class ConnectTask(
    private val owner: LanSyncSession,
    private val host: String,
    private val port: Int,
    private val attempt: SettlementManager,
) : Function0<Unit> {
    override fun invoke() {
        // Set once the socket is bound; only then is it closed and discarded by the handlers below.
        var bound: Socket? = null
        try {
            val wd = PackageHelpers.findWifiAddress(owner.context)
            val raw = Socket()
            var registered = false
            try {
                raw.setKeepAlive(true)
                // Bind the socket to the selected network before connecting.
                (wd.net as Network).bindSocket(raw)
            } catch (e: Exception) {
                // bound is still null here, so the outer handler would not close this socket,
                // which is why it is closed before rethrowing.
                raw.close()
                throw e
            }
            bound = raw
            synchronized(owner.lock) {
                // A session that is already closed or done listening gets no new socket, and
                // outboundBlocked is still cleared.
                if (owner.closed || owner.listenDone) {
                    raw.close()
                    owner.outboundBlocked = false
                    return@synchronized
                }
                owner.pendingSockets.add(raw)
                registered = true
            }
            // The finally block still passes the closed socket to destroySocket.
            if (!registered) return
            wd.connect(raw, InetSocketAddress.createUnresolved(host, port))
            val sock = WebDavClient.upgradeToTls(raw, attempt)
            owner.openLink(sock, attempt, inbound = false, raw)
        } catch (e: Exception) {
            if (bound != null) {
                try {
                    bound.close()
                } catch (_: IOException) {
                }
            }
            synchronized(owner.lock) {
                owner.outboundBlocked = false
                // The error is recorded and published only while the session is open and no
                // session is active.
                if (!owner.closed && owner.activeSession == null) {
                    owner.lastError = e.javaClass.simpleName to SyncPlanner.classifyFailure(e)
                    owner.publish(owner.discoveryToJson())
                }
            }
            owner.maybeSettle()
        } finally {
            if (bound != null) owner.destroySocket(bound)
        }
    }
}
