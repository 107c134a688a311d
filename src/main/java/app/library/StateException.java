/*
 * IllegalStateException subtype that the save loaders throw with a short reason message.
 */
package app.library;

public final class StateException extends IllegalStateException {
    public StateException(String s) {
        super(s);
    }
}
