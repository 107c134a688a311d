package app.language;

import java.io.IOException;

/** One archive member outgrew 64 MiB. */
public final class LimitExceededException extends IOException {
    /**
     * As an IOException subclass, this is caught with other read errors unless it is caught first.
     */
    public LimitExceededException() { super("压缩包成员超过 64 MiB"); }
}
