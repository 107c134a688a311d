/*
 * IOException that also keeps its message in a public final field.
 */
package app.library;

import java.io.IOException;

public final class ServerErrorException extends IOException {
    public final String message;

    public ServerErrorException(String str) {
        super(str);
        this.message = str;
    }
}
