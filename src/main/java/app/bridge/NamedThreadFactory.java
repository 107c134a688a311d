/*
 * Supplies threads for executors, giving each thread a fixed name and daemon setting chosen by the
 * kind passed at construction. Threads are returned unstarted; whatever uses the factory starts
 * them.
 */
package app.bridge;

import com.rallezo.emu.EmuActivity;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    /**
     * kind is fixed for the factory's lifetime, so every thread it makes shares one name, with no
     * counter to tell pool members apart.
     */
    public NamedThreadFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // kind picks the thread name seen in dumps and traces. Kinds 4, 9 to 14 and the default
        // create non-daemon threads; the others are daemon threads, which do not keep the process
        // alive. Kind 3 is delegated to EmuActivity.
        switch (this.kind) {
            case 0:
                Thread databaseThread = new Thread(runnable, "gba-host-database");
                // setDaemon must come before start, which holds here because the thread has just
                // been built.
                databaseThread.setDaemon(true);
                return databaseThread;
            case 1:
                Thread videoReaderThread = new Thread(runnable, "gba-video-readers");
                videoReaderThread.setDaemon(true);
                return videoReaderThread;
            case 2:
                Thread loweringEventThread = new Thread(runnable, "unmatched-export");
                loweringEventThread.setDaemon(true);
                return loweringEventThread;
            case 3:
                // The name and daemon flag for this kind come from EmuActivity rather than from
                // this switch.
                return EmuActivity.newExitThread(runnable);
            case 4:
                return new Thread(runnable, "session-backup-note");
            case 5:
                Thread appUpdateThread = new Thread(runnable, "gba-app-update");
                appUpdateThread.setDaemon(true);
                return appUpdateThread;
            case 6:
                Thread autoBackupThread = new Thread(runnable, "gba-auto-backup");
                autoBackupThread.setDaemon(true);
                return autoBackupThread;
            case 7:
                Thread libraryCloseThread = new Thread(runnable, "gba-library-close");
                libraryCloseThread.setDaemon(true);
                return libraryCloseThread;
            case 8:
                Thread libraryRepairThread = new Thread(runnable, "gba-content-plan");
                libraryRepairThread.setDaemon(true);
                return libraryRepairThread;
            case 9:
                // Kinds 9 to 14 follow one pattern: a named thread with no extra setup, left
                // non-daemon.
                return new Thread(runnable, "lan-sync");
            case 10:
                return new Thread(runnable, "lan-sync-admit");
            case 11:
                return new Thread(runnable, "lan-sync-events");
            case 12:
                return new Thread(runnable, "sync-users");
            case 13:
                return new Thread(runnable, "sync-saved-receive");
            case 14:
                return new Thread(runnable, "sync-saved-upload");
            // Any kind not listed above, including negative values, falls here and yields a
            // non-daemon "video-import" thread.
            default:
                return new Thread(runnable, "video-import");
        }
    }
}
