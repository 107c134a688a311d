/*
 * Guards one socket so that closing the connector can race safely with connecting. connect creates
 * a socket and registers it as connection under lock, unless the connector is already closed. It
 * then lets opener act on the socket and runs task only if the connector is still open. Finally,
 * it clears connection only if that field still holds this socket, and it always closes the
 * socket. The Activity constructor uses the activity itself as the lock and stores its boot_launch
 * preferences in connection.
 */
package app.bridge;

import android.app.Activity;

import app.cheats.SlotTask;

import java.io.IOException;
import java.net.Socket;

public final class SocketConnector {
    public Object connection;
    public final Object lock;
    public boolean closed;

    public SocketConnector() {
        this.lock = new Object();
    }

    public SocketConnector(Activity activity) {
        this.lock = activity;
        this.closed = false;
        this.connection = activity.getSharedPreferences("boot_launch", 0);
    }

    public static void connect(SocketConnector connector, CallbackDispatcher opener, SlotTask task) {
        Socket socket = new Socket();
        boolean wasClosed;
        synchronized (connector.lock) {
            wasClosed = connector.closed;
            if (!wasClosed) {
                connector.connection = socket;
            }
        }
        // A connector closed before registration gets the fresh socket closed at once, and neither
        // callback runs.
        if (wasClosed) {
            try {
                socket.close();
                return;
            } catch (IOException unused) {
                return;
            }
        }
        try {
            opener.invoke(socket);
            boolean closedNow;
            // closed is read again because it can be set while opener runs.
            synchronized (connector.lock) {
                closedNow = connector.closed;
            }
            if (!closedNow) {
                task.invoke(socket);
            }
        } finally {
            // Forget the socket only if it is still the current connection
            synchronized (connector.lock) {
                // The identity check leaves in place a newer socket stored by another connect
                // call.
                if (connector.connection == socket) {
                    connector.connection = null;
                }
            }
            try {
                socket.close();
            } catch (IOException unused2) {
            }
        }
    }
}
