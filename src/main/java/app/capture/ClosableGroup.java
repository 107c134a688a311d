package app.capture;

import java.io.Closeable;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ClosableGroup implements Closeable {
    public final List closeables;
    public boolean closed;

    public ClosableGroup(List closeables) {
        this.closeables = closeables;
    }

    @Override
    public final synchronized void close() {
        // A second close does nothing; the flag is set before any closeable runs, so a failed
        // close is never retried.
        if (this.closed) return;
        this.closed = true;

        Throwable firstException = null;
        for (Closeable closeable : (List<Closeable>) CollectionsKt.reversed(this.closeables)) {
            try {
                closeable.close();
            } catch (Throwable th) {
                // Every closeable is attempted even after a failure; the first throwable is kept
                // and each later one is added to it as suppressed.
                if (firstException == null) {
                    firstException = th;
                } else {
                    kotlin.ExceptionsKt.addSuppressed(firstException, th);
                }
            }
        }
        // Lets a checked throwable escape close(), which declares none.
        if (firstException != null) throw sneakyThrow(firstException);
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
