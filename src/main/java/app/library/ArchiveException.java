/*
 * An IOException that carries a message, plus a public detail field that the constructor leaves
 * null.
 */
package app.library;

import java.io.IOException;

public final class ArchiveException extends IOException {
    public String detail;

    public ArchiveException(String message) {
        super(message);
    }
}
