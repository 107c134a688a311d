// Stand-in for the native emulator core (libemu): a Robolectric shadow of com.rallezo.emu.Native (see the class comment).
package stubs.emu;

import android.view.Surface;
import com.rallezo.emu.Native;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native emulator core (libemu) behind com.rallezo.emu.Native: a Robolectric
 * shadow, active when com.rallezo.emu is in instrumentedPackages. It is not an emulator. It reads
 * the ROM file behind the descriptor it is handed (through /proc/self/fd) and refuses a missing or
 * empty one (onCoreReject); the ROM header's game code (0xAC) tells which cartridge parts it has:
 * first letter U = solar sensor and RTC, K = tilt, R = gyro and rumble, V = rumble. Running means a
 * frame counter that advances on every frame taken; frames are plain 240x160 ARGB images coloured
 * by that counter and the held keys. Its state is a STATE_BYTES array (frame counter, keys, RTC
 * offset, solar level, cheats) that save requests hand out and load requests take back through
 * Native.callback.onEmuBytes, as the real core does. Callbacks run on one core thread, in order;
 * tests wait for it with {@link #awaitIdle()}.
 */
@Implements(Native.class)
public class ShadowNative {
    public static final int WIDTH = 240;
    public static final int HEIGHT = 160;
    /** The smallest state StateContainer accepts. */
    public static final int STATE_BYTES = 397_312;
    /** mGBA's state format number that EmuActivity accepts for its own slots. */
    public static final int STATE_FORMAT = 0x01000007;
    public static final String CORE_VERSION = "0.10.5";
    private static final int MAGIC = 0x45535455; // "USTE"
    /** The quick slot's kind (SaveSlot.QUICK's ordinal). */
    private static final int QUICK_SLOT = 1;

    private static ExecutorService core = newCore();
    private static byte[] rom;
    private static String gameCode = "";
    private static long generation;
    private static boolean running;
    private static boolean paused;
    private static int status;
    private static int resumeApplied;
    private static long frame;
    private static int keys;
    private static String[] cheats = new String[0];
    private static int rtcOffsetHours;
    private static int solarLevel;
    private static float tiltX;
    private static float tiltY;
    private static float gyroZ;
    private static byte[] sram = new byte[0];
    private static String describedFailure;
    private static int[] configuration = new int[0];
    private static byte[] pendingLoad;
    private static long resets;

    private static ExecutorService newCore() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "emu-core-stub");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Resetter
    public static synchronized void reset() {
        core.shutdownNow();
        core = newCore();
        rom = null;
        gameCode = "";
        running = false;
        paused = false;
        status = 0;
        resumeApplied = 0;
        frame = 0;
        keys = 0;
        cheats = new String[0];
        rtcOffsetHours = 0;
        solarLevel = 0;
        tiltX = 0f;
        tiltY = 0f;
        gyroZ = 0f;
        sram = new byte[0];
        describedFailure = null;
        configuration = new int[0];
        pendingLoad = null;
        resets = 0;
        Native.callback = null;
        Native.pendingKind = -1;
        ShadowRewindStore.clear();
    }

    /** Replaces the System.loadLibrary block. */
    @Implementation
    protected static void __staticInitializer__() {
        Native.pendingKind = -1;
    }

    /** Waits until every callback queued on the core thread has run. */
    public static void awaitIdle() {
        try {
            Future<?> marker;
            synchronized (ShadowNative.class) {
                marker = core.submit(() -> { });
            }
            marker.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized boolean isPaused() {
        return paused;
    }

    public static synchronized int heldKeys() {
        return keys;
    }

    public static synchronized long frameCount() {
        return frame;
    }

    public static synchronized List<String> activeCheats() {
        return new ArrayList<>(Arrays.asList(cheats));
    }

    public static synchronized int rtcOffset() {
        return rtcOffsetHours;
    }

    public static synchronized int solar() {
        return solarLevel;
    }

    public static synchronized float[] motion() {
        return new float[] {tiltX, tiltY, gyroZ};
    }

    public static synchronized long resetCount() {
        return resets;
    }

    private static void post(Runnable task) {
        synchronized (ShadowNative.class) {
            core.execute(task);
        }
    }

    private static Native.Callback callback() {
        return Native.callback;
    }

    /** The ROM behind [fd], or null when it cannot be read or is empty. */
    private static byte[] readRom(int fd) {
        File file = new File("/proc/self/fd/" + fd);
        if (fd < 0 || !file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = in.readAllBytes();
            return bytes.length == 0 ? null : bytes;
        } catch (IOException e) {
            return null;
        }
    }

    private static void openRom(byte[] bytes) {
        rom = bytes;
        gameCode = bytes.length >= 0xB0
            ? new String(bytes, 0xAC, 4, java.nio.charset.StandardCharsets.US_ASCII)
            : "";
    }

    private static char kind() {
        return gameCode.isEmpty() ? ' ' : gameCode.charAt(0);
    }

    /** The running state as bytes: magic, frame, keys, RTC offset, solar level, cheat count. */
    static synchronized byte[] stateBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(STATE_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(MAGIC).putLong(frame).putInt(keys).putInt(rtcOffsetHours).putInt(solarLevel)
            .putInt(cheats.length);
        return buffer.array();
    }

    /** Takes [state] back; false when it is not a state this core wrote. */
    static synchronized boolean applyState(byte[] state) {
        if (state == null || state.length != STATE_BYTES) return false;
        ByteBuffer buffer = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt() != MAGIC) return false;
        frame = buffer.getLong();
        keys = buffer.getInt();
        return true;
    }

    /** A 240x160 ARGB frame whose colour follows the frame counter and the held keys. */
    static synchronized byte[] frameBytes() {
        int argb = 0xFF000000 | (int) ((frame * 0x010305L) & 0xFFFFFF) ^ (keys * 0x1F);
        ByteBuffer buffer = ByteBuffer.allocate(WIDTH * HEIGHT * 4);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            buffer.put((byte) (argb >>> 16)).put((byte) (argb >>> 8)).put((byte) argb)
                .put((byte) (argb >>> 24));
        }
        return buffer.array();
    }

    /** The 240x160 RGB565 screenshot stored with a state (76,800 bytes). */
    static synchronized byte[] shotBytes() {
        int rgb = (int) (frame & 0xFFFF);
        byte[] shot = new byte[WIDTH * HEIGHT * 2];
        for (int i = 0; i < shot.length; i += 2) {
            shot[i] = (byte) rgb;
            shot[i + 1] = (byte) (rgb >>> 8);
        }
        return shot;
    }

    /** One emulated frame: the counter moves on and every second frame is offered to rewind. */
    static synchronized void advance() {
        if (!running || paused) return;
        if (ShadowRewindStore.mode() == 1) {
            ShadowRewindStore.move(1);
            return;
        }
        if (ShadowRewindStore.mode() != 0) return;
        frame++;
        if (frame % 2 == 0) ShadowRewindStore.record(stateBytes());
    }

    /** Loads [reply] (a state handed back for save slot [slot]) and reports how it went. */
    private static void loadReply(byte[] reply, int slot) {
        if (reply == null) return;
        Native.Callback cb = callback();
        if (applyState(reply)) {
            ShadowRewindStore.clear();
            if (cb != null) cb.onLoadOk(slot);
        } else if (cb != null) {
            cb.onCoreReject();
        }
    }

    @Implementation
    protected static synchronized long start(int fd, byte[] sramIn, byte[] stateIn, float refresh) {
        byte[] bytes = readRom(fd);
        if (bytes == null) {
            status = -1;
            post(() -> {
                Native.Callback cb = callback();
                if (cb != null) cb.onCoreReject();
            });
            return 0L;
        }
        openRom(bytes);
        generation++;
        frame = 0;
        keys = 0;
        // A new core keeps no rewind history of the one before.
        ShadowRewindStore.clear();
        sram = sramIn != null ? sramIn.clone() : new byte[0];
        resumeApplied = stateIn == null ? 0 : (applyState(stateIn) ? 1 : -1);
        running = true;
        paused = false;
        status = 1;
        return generation;
    }

    @Implementation
    protected static synchronized boolean openDescribed(String description, String corePath, int fd,
            String romUri, String saveDir, String stateDir) {
        byte[] bytes = readRom(fd);
        if (bytes == null) {
            describedFailure = "rom_unreadable";
            return false;
        }
        openRom(bytes);
        describedFailure = null;
        return true;
    }

    @Implementation
    protected static synchronized String describedFailure() {
        return describedFailure;
    }

    @Implementation
    protected static synchronized void describedRun() {
        if (rom == null) return;
        generation++;
        ShadowRewindStore.clear();
        running = true;
        paused = false;
        status = 1;
    }

    @Implementation
    protected static synchronized void closeDescribed() {
        running = false;
    }

    @Implementation
    protected static synchronized int status() {
        return status;
    }

    @Implementation
    protected static synchronized int resumeApplied() {
        return resumeApplied;
    }

    @Implementation
    protected static synchronized void stop(long gen) {
        if (gen != generation) return;
        running = false;
        status = 0;
    }

    @Implementation
    protected static synchronized void pause(boolean p) {
        paused = p;
    }

    @Implementation
    protected static synchronized void input(int buttons, int turbo, int fastForward) {
        // The activity sends the whole held-button mask each time.
        keys = buttons;
    }

    @Implementation
    protected static synchronized void setCheats(String[] lines) {
        cheats = lines == null ? new String[0] : lines.clone();
    }

    @Implementation
    protected static synchronized void setSurface(Surface s, int token) {
    }

    @Implementation
    protected static synchronized void setShaders(String[] names, String[] paths) {
    }

    @Implementation
    protected static synchronized void configure(int audioMode, int pcmRingFrames, int audioMute,
            int audioGain, int videoFilter, int videoShader, int pipelineFrames, int maxSpeed,
            int rotation, int motionGyro) {
        configuration = new int[] {audioMode, pcmRingFrames, audioMute, audioGain, videoFilter,
            videoShader, pipelineFrames, maxSpeed, rotation, motionGyro};
    }

    public static synchronized int[] configuration() {
        return configuration.clone();
    }

    @Implementation
    protected static synchronized void setTilt(float x, float y) {
        tiltX = x;
        tiltY = y;
    }

    @Implementation
    protected static synchronized void setWarioGyro(float z) {
        gyroZ = z;
    }

    @Implementation
    protected static synchronized boolean isWarioMotionGame() {
        return kind() == 'R';
    }

    @Implementation
    protected static synchronized boolean isTiltMotionGame() {
        return kind() == 'K';
    }

    @Implementation
    protected static synchronized boolean isSolarGame() {
        return kind() == 'U';
    }

    @Implementation
    protected static synchronized boolean isRumbleGame() {
        return kind() == 'R' || kind() == 'V';
    }

    @Implementation
    protected static synchronized boolean isRtcGame() {
        return kind() == 'U';
    }

    @Implementation
    protected static synchronized void setSolarLevel(int level) {
        solarLevel = level;
    }

    @Implementation
    protected static synchronized void setRtcOffsetHours(int h) {
        rtcOffsetHours = h;
    }

    @Implementation
    protected static synchronized long simFps() {
        // Frames per second times 8000 plus the speed tag in the low bits (1: normal speed), as
        // pollFps decodes it.
        return running && !paused ? 60L * 8000L + 1L : -1L;
    }

    @Implementation
    protected static synchronized byte[] takeLatestFrame() {
        if (rom == null) return null;
        advance();
        return frameBytes();
    }

    @Implementation
    protected static synchronized long latestFrameCopyNs() {
        return frame * 16_666_667L;
    }

    @Implementation
    protected static void requestPreview(int gen) {
        post(() -> {
            Native.Callback cb = callback();
            if (cb != null && rom != null) {
                cb.onPreview(gen, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, frameBytes());
            }
        });
    }

    @Implementation
    protected static void requestLoad(int gen) {
        post(() -> {
            Native.Callback cb = callback();
            if (cb != null && running) cb.onLoadOk(gen);
        });
    }

    /** Hands [bytes] to the frontend's load acknowledgement, then loads them. */
    @Implementation
    protected static void loadState(byte[] bytes) {
        synchronized (ShadowNative.class) {
            pendingLoad = bytes == null ? null : bytes.clone();
        }
        post(() -> {
            Native.Callback cb = callback();
            byte[] target;
            synchronized (ShadowNative.class) {
                target = pendingLoad;
                pendingLoad = null;
            }
            if (cb == null) return;
            byte[] ack = cb.onEmuBytes(Native.REQ_LOAD_BYTES, stateBytes(), STATE_FORMAT,
                CORE_VERSION, sram.clone(), shotBytes());
            if (ack == null || target == null) {
                cb.onCoreReject();
                return;
            }
            loadReply(target, Native.pendingKind);
        });
    }

    @Implementation
    protected static void request(int kind) {
        post(() -> {
            Native.Callback cb = callback();
            if (cb == null) return;
            switch (kind) {
                case Native.REQ_RESUME:
                case Native.REQ_QUICK_SAVE:
                    cb.onEmuBytes(kind, stateBytes(), STATE_FORMAT, CORE_VERSION, sram.clone(), shotBytes());
                    break;
                case Native.REQ_QUICK_LOAD:
                    loadReply(cb.onEmuBytes(kind, stateBytes(), STATE_FORMAT, CORE_VERSION, sram.clone(),
                        shotBytes()), QUICK_SLOT);
                    break;
                case Native.REQ_LOAD:
                    loadReply(cb.onEmuBytes(kind, stateBytes(), STATE_FORMAT, CORE_VERSION, sram.clone(),
                        shotBytes()), Native.pendingKind);
                    break;
                case Native.REQ_SRAM:
                    cb.onEmuBytes(kind, null, 0, null, sram.clone(), null);
                    break;
                case Native.REQ_LOAD_BYTES:
                    cb.onEmuBytes(kind, stateBytes(), STATE_FORMAT, CORE_VERSION, sram.clone(), shotBytes());
                    break;
                case Native.REQ_SHOT:
                    cb.onEmuBytes(kind, null, WIDTH, null, null, frameBytes());
                    break;
                case Native.REQ_RESET:
                    synchronized (ShadowNative.class) {
                        frame = 0;
                        keys = 0;
                        resets++;
                    }
                    ShadowRewindStore.clear();
                    break;
                default:
                    break;
            }
        });
    }

    // Rewind: the frontend drives it through Native; the history lives in ShadowRewindStore.

    @Implementation
    protected static int[] rewindHud() {
        return ShadowRewindStore.hud();
    }

    @Implementation
    protected static void rewindPress(long axis) {
        ShadowRewindStore.press();
    }

    @Implementation
    protected static void rewindRelease(long axis) {
        ShadowRewindStore.release();
    }

    @Implementation
    protected static void rewindMenu() {
        ShadowRewindStore.hold();
    }

    @Implementation
    protected static void rewindMove(int deltaSigned) {
        ShadowRewindStore.move(deltaSigned);
    }

    @Implementation
    protected static void rewindSeek(int axis) {
        ShadowRewindStore.seek(axis);
    }

    @Implementation
    protected static void rewindConfirm() {
        byte[] state = ShadowRewindStore.confirm();
        if (state != null) applyState(state);
    }

    @Implementation
    protected static void rewindCancel() {
        ShadowRewindStore.cancel();
    }

    @Implementation
    protected static void rewindPersist() {
        ShadowRewindStore.persist();
    }
}
