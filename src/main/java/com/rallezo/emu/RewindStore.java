/*
 * Singleton front for native rewind storage in the emu library, which is loaded when the class
 * initializes; the two private native getters are reachable only through instance methods on
 * INSTANCE.
 */
package com.rallezo.emu;

public final class RewindStore {
    public static final RewindStore INSTANCE = new RewindStore();

    static {
        System.loadLibrary("emu");
    }

    private RewindStore() {}

    public static final native void bind(int slot);

    public static final native void invalidate();

    public static final native byte[] step();

    public static final native void offer(byte[] input);

    public static final native void setEnabled(boolean enabled);

    public static final native int entries();

    /**
     * A compile-time constant, so reading it neither initializes the class nor loads the library.
     */
    public static final int EVERY_FRAMES = 2;

    private static final native int capacityBytes();

    private static final native int maxEntries();

    public final int getCapacityBytes() {
        return capacityBytes();
    }

    public final int getMaxEntries() {
        return maxEntries();
    }
}
