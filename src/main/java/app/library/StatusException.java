/*
 * IOException carrying an ErrorReason and an optional Long, using the reason's name() as its
 * exception message.
 */
package app.library;

import java.io.IOException;

public final class StatusException extends IOException {
    public final ErrorReason status;
    public final Long code;

    public StatusException(ErrorReason status, Long code) {
        // status.name() is called before any field is set, so status must be non-null or the
        // constructor throws NullPointerException.
        super(status.name());
        this.status = status;
        this.code = code;
    }

    // The names BackgroundTask reads them by.
    public ErrorReason getReason() {
        return status;
    }

    /**
     * Same value as code; it may be null because the field is a boxed Long.
     */
    public Long getSizeBytes() {
        return code;
    }
}
