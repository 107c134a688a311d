/*
 * DownloadResult that carries a single message string.
 */
package app.library;

public final class StringError extends DownloadResult {
    public final String message;

    public StringError(String str) {
        this.message = str;
    }
}
