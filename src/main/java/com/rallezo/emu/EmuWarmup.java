/*
 * Service whose binding returns a new Binder with no extra methods on each bind.
 */
package com.rallezo.emu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class EmuWarmup extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return new Binder();
    }
}
