/*
 * Checked Exception with neither a message nor a cause.
 */
package app.library;

public final class SyncException extends Exception {
    public SyncException() {
    }
}
