/*
 * Plain holder tying an SSL socket to its SyncConnection, together with a reused flag.
 */
package app.library;

import javax.net.ssl.SSLSocket;

public final class SocketSession {
    public final SSLSocket socket;
    public final SyncConnection protocol;
    public final boolean reused;

    public SocketSession(SSLSocket sSLSocket, SyncConnection syncConnection, boolean z) {
        this.socket = sSLSocket;
        this.protocol = syncConnection;
        this.reused = z;
    }
}
