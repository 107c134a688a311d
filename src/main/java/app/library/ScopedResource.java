/*
 * Handle describing one item by key, generation, version, label, path, length, persistence and
 * stamp. Closing it runs a SyncTask callback.
 */
package app.library;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ScopedResource implements AutoCloseable {
    public final String key;
    public final long generation;
    public final long version;
    public final String label;
    public final String path;
    public final long length;
    public final boolean persistent;
    public final long stamp;
    public final SyncTask onClose;
    public final AtomicBoolean closed;

    public ScopedResource(String key, long generation, long version, String label, String path, long length, boolean persistent, long stamp, SyncTask onClose) {
        this.key = key;
        this.generation = generation;
        this.version = version;
        this.label = label;
        this.path = path;
        this.length = length;
        this.persistent = persistent;
        this.stamp = stamp;
        this.onClose = onClose;
        // Every field except closed is final, so the open-or-closed flag is the handle's only
        // changing state.
        this.closed = new AtomicBoolean(false);
    }

    // runs the close callback only once
    public void close() {
        // compareAndSet flips the flag from false to true atomically. When several threads close
        // at once, only the one that wins runs onClose; later calls return without effect.
        if (closed.compareAndSet(false, true)) {
            onClose.invoke();
        }
    }
}
