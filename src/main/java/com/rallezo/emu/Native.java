/*
 * Static JNI interface to the emu native library. The class loads the library when it initializes,
 * then exposes native calls to open and run content, set audio, video, sensor and cheat options,
 * feed input, drive rewind, and exchange requests and frames. A static volatile Callback holds the
 * listener, and pendingKind starts at -1.
 */
package com.rallezo.emu;

import android.view.Surface;

public class Native {
    public static final int REQ_RESUME = 1;
    public static final int REQ_QUICK_SAVE = 2;
    public static final int REQ_QUICK_LOAD = 3;
    public static final int REQ_SRAM = 4;
    public static final int REQ_LOAD = 5;
    public static final int REQ_LOAD_BYTES = 6;
    public static final int REQ_SHOT = 7;
    public static final int REQ_RESET = 8;

    /**
     * Listener stored in the static callback field; onCoreFatal, onPreview and onRumble default to
     * doing nothing, so an implementer must supply only onEmuBytes, onLoadOk and onCoreReject.
     */
    public interface Callback {
        byte[] onEmuBytes(int kind, byte[] desc, int slot, String title, byte[] arg, byte[] result);

        void onLoadOk(int gen);

        void onCoreReject();

        default void onCoreFatal() {}

        default void onPreview(int gen, int tileW, int tileH, int w, int h, int slot, int kind, byte[] argb) {}

        default void onRumble(int level) {}
    }

    public static native long latestFrameCopyNs();

    /**
     * Volatile, so a write on one thread is seen by others without locking.
     */
    public static volatile int pendingKind;

    static {
        // Runs when the class initializes, so the library is loaded before any native method here
        // can be called; if it cannot be found, loadLibrary throws UnsatisfiedLinkError and the
        // class cannot be used.
        System.loadLibrary("emu");
        // Set only after the library load succeeds.
        pendingKind = -1;
    }

    /**
     * Volatile, so a listener installed on one thread is visible to any thread that reads it, with
     * no lock held.
     */
    public static volatile Callback callback;
    public static native String describedFailure();
    public static native void describedRun();
    public static native void closeDescribed();
    public static native boolean openDescribed(String path, String description, int flags, String saveDir, String stateDir, String extra);

    public static native int resumeApplied();
    public static native int[] rewindHud();
    public static native long simFps();

    public static native void rewindPersist();

    public static native void rewindPress(long axis);

    public static native void rewindMenu();

    public static native void rewindMove(int deltaSigned);

    public static native void rewindSeek(int axis);

    public static native void rewindConfirm();

    public static native void rewindCancel();

    public static native void rewindRelease(long axis);

    public static native int status();
    public static native void setShaders(String[] names, String[] paths);

    /**
     * All ten settings are passed in a single native call, so callers must supply every value each
     * time.
     */
    public static native void configure(int audioMode, int pcmRingFrames, int audioMute, int audioGain, int videoFilter, int videoShader, int pipelineFrames, int maxSpeed, int rotation, int motionGyro);
    public static native void setTilt(float newX, float newY);
    public static native void setWarioGyro(float newZ);

    public static native boolean isWarioMotionGame();

    public static native void setSolarLevel(int level);

    public static native boolean isSolarGame();

    public static native boolean isRumbleGame();

    public static native boolean isRtcGame();

    public static native boolean isTiltMotionGame();

    public static native void setRtcOffsetHours(int h);

    public static native void setCheats(String[] lines);
    public static native void setSurface(Surface s, int token);
    public static native long start(int slot, byte[] kind, byte[] tilt, float simBase);
    public static native void input(int key, int down, int autofire);
    public static native void pause(boolean p);
    public static native void requestLoad(int gen);

    public static native void requestPreview(int gen);

    public static native void stop(long gen);
    public static native void request(int kind);

    public static native void loadState(byte[] ident);

    public static native byte[] takeLatestFrame();
}
