/*
 * Checked exception that keeps its reason in a field. It never passes the reason to the
 * superclass, so getMessage() returns null.
 */
package app.library;

public final class ReasonException extends Exception {
    public final String reason;

    public ReasonException(String reason) {
        this.reason = reason;
    }
}
