/*
 * IOException with the fixed message "scan in progress".
 */
package app.library;

import java.io.IOException;

public final class ScanInProgressException extends IOException {
    public ScanInProgressException() {
        super("scan in progress");
    }
}
