/*
 * ServiceConnection whose callbacks do nothing. Connection and disconnection events for a bind
 * made with it cause no side effects.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class NoOpServiceConnection implements ServiceConnection {

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
