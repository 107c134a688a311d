package app.language;

/** A ZIP this codec will not read. */
public final class ArchiveException extends Exception {
    /**
     * This is not an IOException, so a handler for read errors will not catch it.
     */
    public ArchiveException(String message) { super(message); }
}
