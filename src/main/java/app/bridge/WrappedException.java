/*
 * Exception that wraps another exception, keeping it as the cause and as a field, together with a
 * CallbackDispatcher.
 */
package app.bridge;

public final class WrappedException extends Exception {
    public final CallbackDispatcher info;
    public final Exception cause;

    public WrappedException(Exception exc, CallbackDispatcher romInfo) {
        super(exc);
        this.cause = exc;
        this.info = romInfo;
    }
}
