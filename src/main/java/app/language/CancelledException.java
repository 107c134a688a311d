package app.language;

import java.io.IOException;

/** A read that was cancelled before it finished. */
public final class CancelledException extends IOException {
    /**
     * As an IOException, a cancellation is caught by any IOException handler, so it must be
     * checked first to tell it apart.
     */
    public CancelledException() { super("cancelled"); }
}
