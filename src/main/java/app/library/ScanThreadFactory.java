/*
 * Makes daemon scan threads that run each task inside an FdSyncer. Thread names combine the
 * gba-scan- text with the shared counter, which rises by one for each thread.
 */
package app.library;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.bridge.FdSyncer;
import app.util.TextKt;

public final class ScanThreadFactory implements ThreadFactory {
    public final AtomicInteger counter;

    public ScanThreadFactory(AtomicInteger atomicInteger) {
        this.counter = atomicInteger;
    }

    @Override
    public final Thread newThread(Runnable it) {
        Thread thread = new Thread(new FdSyncer(it, 1), TextKt.concatIntSuffix(this.counter.getAndIncrement(), "gba-scan-"));
        thread.setDaemon(true);
        return thread;
    }
}
