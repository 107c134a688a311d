/*
 * AutoCloseable handle that unregisters one listener function from a VideoPackStore when closed.
 * It removes the listener while holding store.lock, so the removal is serialised with any other
 * code that synchronises on that lock.
 */
package app.library;

import kotlin.jvm.functions.Function1;

public final class ListenerHandle implements AutoCloseable {
    public final VideoPackStore store;
    public final Function1 listener;

    public ListenerHandle(VideoPackStore store, Function1 listener) {
        this.store = store;
        this.listener = listener;
    }

    public void close() {
        VideoPackStore store = this.store;
        Function1 listenerToRemove = this.listener;
        synchronized (store.lock) {
            store.listeners.remove(listenerToRemove);
        }
    }
}
