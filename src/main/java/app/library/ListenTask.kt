/*
 * Runs the listening side of a LAN sync session: it finds the Wi-Fi address, reuses or creates the
 * TLS identity, binds a server socket, advertises and publishes it, starts the greet cycle, then
 * hands each accepted socket to the session. Shared session fields are set under server.lock, and
 * closed is checked again after each slow step so a session closed meanwhile ends the setup.
 */
package app.library

import app.bridge.SessionTask
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

// 监听流程：绑定本机地址、发布端口，并持续接受连接直到会话关闭或监听结束。
internal class ListenTask(
    private val server: LanSyncSession,
) : () -> Unit {
    override fun invoke() {
        val context = server.context
        val target = PackageHelpers.findWifiAddress(context)

        val tls = synchronized(server.lock) {
            if (server.closed) return
            server.tlsIdentity ?: SettlementManager.sentinel.createIdentity(
                server.context,
                server.identityStore.pairingInfo(),
            ).also { server.tlsIdentity = it }
        }

        val serverSocket = ServerSocket()
        try {
            // Port 0 lets the system choose a free port, with a backlog of 4; on failure the
            // socket is closed before rethrowing.
            serverSocket.bind(InetSocketAddress(target.target, 0), 4)
        } catch (ex: Exception) {
            serverSocket.close()
            throw ex
        }

        synchronized(server.lock) {
            if (server.closed) {
                serverSocket.close()
                return
            }
            server.serverSocket = serverSocket
            server.remoteHost = target.target.hostAddress
            server.remotePort = serverSocket.localPort
            server.logDebug("listen ready")
        }
        server.startAdvertising(serverSocket.localPort, target.target)
        val registration = synchronized(server.lock) { server.nsdRegistration }
        registration?.startDiscovery()
        synchronized(server.lock) {
            if (!server.closed) {
                server.publish(server.discoveryToJson())
            }
        }

        // The greet cycle announces this listener to known peers until listening ends.
        server.submitTask(false) {
            SessionTask(server, 19, target).invoke()
        }

        while (!server.closed && !server.listenDone) {
            val socket: Socket = try {
                serverSocket.accept()
            } catch (ex: Exception) {
                // After close or listenDone, an accept failure is expected and ends the loop;
                // otherwise it propagates.
                if (!server.closed && !server.listenDone) throw ex
                break
            }
            server.admitSocket(socket, target, tls)
        }
    }
}
