/*
 * Posts a kind-0 ProfileWriteRunnable to a new async main-looper Handler after a randomized delay.
 */
package androidx.profileinstaller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import launch.ProfileWriteRunnable;

import java.util.Random;

public final class a_2 implements Runnable {
    public final ProfileInstallerInitializer a;
    public final Context b;

    public a_2(ProfileInstallerInitializer a, Context b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        Handler handler = ProfileInstallerInitializer.Handler28Impl.createAsync(Looper.getMainLooper());
        // Math.max(1000, 1) is always 1000, so the offset is 0 to 999 ms and the total delay is
        // 5000 to 5999 ms.
        int nextInt = new Random().nextInt(Math.max(1000, 1));
        handler.postDelayed(new ProfileWriteRunnable(b, 0), nextInt + 5000);
    }
}
