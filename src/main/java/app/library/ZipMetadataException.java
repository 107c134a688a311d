/*
 * A ZipException that always carries a fixed message about an exceeded ZIP metadata budget.
 */
package app.library;

import java.util.zip.ZipException;

public final class ZipMetadataException extends ZipException {
    public ZipMetadataException() {
        super("ZIP metadata budget exceeded");
    }
}
