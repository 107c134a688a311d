package app.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

import library.CacheHolder;

public final class SessionFlags {
    public volatile CacheHolder cache;
    public final OperationFunction0 store;

    /**
     * The three flags start false and are never null. cache starts null until it is assigned.
     */
    public SessionFlags(OperationFunction0 store) {
        this.store = store;
        this.flagC = new AtomicBoolean(false);
        this.flagD = new AtomicBoolean(false);
        this.flagE = new AtomicBoolean(false);
    }

    public final AtomicBoolean flagC;
    public final AtomicBoolean flagD;
    public final AtomicBoolean flagE;
}
