/*
 * Library-open outcome that holds the LibraryDatabase passed in as its cause.
 */
package app.library;

public final class FailureResult extends LibraryOpenResult {
    public final LibraryDatabase cause;

    public FailureResult(LibraryDatabase cause) {
        this.cause = cause;
    }
}
