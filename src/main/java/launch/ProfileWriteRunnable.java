/*
 * Runnable with two modes: kind 0 hands a kind-1 copy to a fresh single-thread executor, and any
 * other kind calls ProfileVersion.writeProfile with the context.
 */
package launch;

import android.content.Context;

import androidx.profileinstaller.ProfileVersion;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileWriteRunnable implements Runnable {
    public final int kind;
    public final Context context;

    public ProfileWriteRunnable(Context context, int i) {
        this.kind = i;
        this.context = context;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // With a core size of 0, a maximum of 1 and an unbounded queue, the pool starts
                // one thread for the task, and with zero keep-alive that thread may end once the
                // queue is idle.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new ProfileWriteRunnable(context, 1));
                return;
            default:
                ProfileVersion.writeProfile(context);
                return;
        }
    }
}
