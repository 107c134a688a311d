package app.lorbetix;

import java.util.concurrent.CountDownLatch;

public final class LoadHandle {
    public final int id;

    public final long timeout;

    public final CountDownLatch ready;

    /**
     * Starts as FAILED and stays so unless a result is written. volatile lets a thread released by
     * the latch see the write.
     */
    public volatile CaptureResult state;

    public LoadHandle(int id, long timeout) {
        this.id = id;
        this.timeout = timeout;
        ready = new CountDownLatch(1);
        state = CaptureResult.FAILED;
    }
}
