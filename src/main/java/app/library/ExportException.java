package app.library;

import java.io.IOException;

public final class ExportException extends IOException {
    public final java.io.File file;
    public final int firstPage;
    public final int lastPage;
    public final long byteCount;

    /**
     * Keeps the file, page range and byte count beside the cause; the message is always "export
     * failed".
     */
    /** The files copied before the failure and the files to copy, as the export result reports them. */
    public int getCopied() {
        return firstPage;
    }

    public int getTotal() {
        return lastPage;
    }

    public ExportException(java.io.File file, int firstPage, int lastPage, long byteCount, Throwable cause) {
        super("export failed", cause);
        this.file = file;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.byteCount = byteCount;
    }
}
