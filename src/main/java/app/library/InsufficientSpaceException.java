/*
 * IOException with the fixed message "insufficient space" that carries the number of bytes that
 * were required.
 */
package app.library;

import java.io.IOException;

public final class InsufficientSpaceException extends IOException {
    public final long requiredBytes;

    public InsufficientSpaceException(long requiredBytes) {
        super("insufficient space");
        this.requiredBytes = requiredBytes;
    }
}
