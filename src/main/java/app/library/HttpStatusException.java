/*
 * IOException that keeps the numeric status code beside a message built from that code.
 */
package app.library;

import java.io.IOException;

import app.util.TextKt;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        // The message comes from TextKt.concatIntSuffix, applied to the code and the "HTTP " text.
        super(TextKt.concatIntSuffix(statusCode, "HTTP "));
        this.statusCode = statusCode;
    }
}
