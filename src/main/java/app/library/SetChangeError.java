/*
 * Session-open outcome that carries one LibrarySession as its cause.
 */
package app.library;

public final class SetChangeError extends SessionOpenResult {
    public final LibrarySession cause;

    public SetChangeError(LibrarySession cause) {
        this.cause = cause;
    }
}
