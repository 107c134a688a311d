package app.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

import app.library.MediaPack;

public final class SessionFlags {
    public volatile MediaPack pack;
    public final OperationFunction0 onChange;

    /**
     * The three flags start false and are never null. pack starts null until it is assigned.
     */
    public SessionFlags(OperationFunction0 store) {
        this.onChange = store;
        this.cancelled = new AtomicBoolean(false);
        this.importing = new AtomicBoolean(false);
        this.measuring = new AtomicBoolean(false);
    }

    public final AtomicBoolean cancelled;
    public final AtomicBoolean importing;
    public final AtomicBoolean measuring;
}
