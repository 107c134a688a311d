/*
 * Runnable whose kind selects a startup job: 0 warms up the title-sorting transliterator and
 * reading map at lowered priority and logs the time taken, 1 calls Godot.m, and any other value
 * calls Godot.i.
 */
package app.bridge;

import android.icu.text.Transliterator;
import android.util.Log;

import java.util.Map;

import app.library.TitleSorter;

import org.godotengine.godot.Godot;

public final class StartupTask implements Runnable {
    public final int kind;

    public StartupTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Priority 10 is Process.THREAD_PRIORITY_BACKGROUND, so this warm-up yields to
                // foreground work.
                android.os.Process.setThreadPriority(10);
                long startNs = System.nanoTime();
                // Touching the lazy values forces their initialization off the main thread.
                Transliterator transliterator = (Transliterator) TitleSorter.transliterator.getValue();
                Map readingMap = (Map) TitleSorter.readingMap.getValue();
                // The nanosecond difference divided by 1000 is logged as microseconds.
                Log.i("GBA-Bridge", "boot_names_init total_us=" + ((System.nanoTime() - startNs) / 1000));
                return;
            case 1:
                Godot.m();
                return;
            default:
                Godot.i();
                return;
        }
    }
}
