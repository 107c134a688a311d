// Stand-in for libemu's rewind storage: a Robolectric shadow of com.rallezo.emu.RewindStore (see the class comment).
package stubs.emu;

import com.rallezo.emu.RewindStore;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native rewind storage of libemu behind com.rallezo.emu.RewindStore: a
 * Robolectric shadow keeping the rewind history in memory. The core stand-in (ShadowNative) records
 * a state every RewindStore.EVERY_FRAMES frames; Native's rewind calls move through that history:
 * press starts rewinding (HUD mode 1), release or the menu holds the chosen point (mode 2), confirm
 * loads it and drops the newer entries, cancel returns to the present (mode 0).
 */
@Implements(RewindStore.class)
public class ShadowRewindStore {
    private static final int MAX_ENTRIES = 600;
    private static final int CAPACITY_BYTES = 64 * 1024 * 1024;
    /** Milliseconds one entry stands for at 60 frames a second. */
    private static final int ENTRY_MS = 1000 * RewindStore.EVERY_FRAMES / 60;
    private static final int JUMP = 30;

    private static final List<byte[]> history = new ArrayList<>();
    private static boolean enabled = true;
    private static int mode;
    private static int ago;
    private static int generation;
    private static int persisted;

    @Resetter
    public static synchronized void clear() {
        history.clear();
        mode = 0;
        ago = 0;
        generation++;
    }

    public static synchronized int mode() {
        return mode;
    }

    public static synchronized int persistCount() {
        return persisted;
    }

    static synchronized void record(byte[] state) {
        if (!enabled || mode != 0) return;
        history.add(state);
        while (history.size() > MAX_ENTRIES) history.remove(0);
    }

    static synchronized int[] hud() {
        int span = history.size();
        return new int[] {
            mode, ago, span, ago * ENTRY_MS, span * ENTRY_MS, MAX_ENTRIES * ENTRY_MS,
            span > 0 && ago >= span ? 1 : 0, ago == 0 ? 1 : 0, enabled ? 0 : 1, 0xFF6C5CE7,
            generation, JUMP,
        };
    }

    static synchronized void press() {
        if (!enabled) return;
        mode = 1;
        ago = Math.min(ago + 1, history.size());
    }

    static synchronized void release() {
        if (mode == 1) mode = ago > 0 ? 2 : 0;
    }

    static synchronized void hold() {
        if (mode == 1) mode = 2;
    }

    static synchronized void move(int delta) {
        if (mode == 0) return;
        ago = Math.max(0, Math.min(history.size(), ago + delta));
    }

    static synchronized void seek(int target) {
        if (mode == 0) return;
        ago = Math.max(0, Math.min(history.size(), target));
    }

    /** The state at the chosen point, dropping the newer entries; null when nothing is chosen. */
    static synchronized byte[] confirm() {
        if (mode == 0) return null;
        mode = 0;
        if (ago == 0 || history.isEmpty()) return null;
        int index = history.size() - ago;
        byte[] state = history.get(index);
        while (history.size() > index + 1) history.remove(history.size() - 1);
        ago = 0;
        generation++;
        return state;
    }

    static synchronized void cancel() {
        mode = 0;
        ago = 0;
    }

    static synchronized void persist() {
        persisted++;
    }

    @Implementation
    protected static synchronized void bind(int newSlot) {
        clear();
    }

    @Implementation
    protected static void invalidate() {
        clear();
    }

    /** Takes the newest entry off the history; null when it is empty. */
    @Implementation
    protected static synchronized byte[] step() {
        if (history.isEmpty()) return null;
        return history.remove(history.size() - 1);
    }

    @Implementation
    protected static synchronized void offer(byte[] input) {
        if (input == null) return;
        history.add(input.clone());
        while (history.size() > MAX_ENTRIES) history.remove(0);
    }

    @Implementation
    protected static synchronized void setEnabled(boolean on) {
        enabled = on;
        if (!on) clear();
    }

    @Implementation
    protected static synchronized int entries() {
        return history.size();
    }

    @Implementation
    protected static synchronized int capacityBytes() {
        return CAPACITY_BYTES;
    }

    @Implementation
    protected static synchronized int maxEntries() {
        return MAX_ENTRIES;
    }
}
