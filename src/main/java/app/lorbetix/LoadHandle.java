/*
 * Ties an id and generation to a one-shot latch a waiter can block on, plus a volatile state that
 * reads FAILED until set.
 */
package app.lorbetix;

import java.util.concurrent.CountDownLatch;

public final class LoadHandle {
    public final int id;

    public final long generation;

    public final CountDownLatch ready;

    public volatile CaptureResult state;

    public LoadHandle(int id, long generation) {
        this.id = id;
        this.generation = generation;
        ready = new CountDownLatch(1);
        state = CaptureResult.FAILED;
    }
}
