/*
 * Checked exception for parse failures that carries only its message.
 */
package app.library;

public final class ParseFailure extends Exception {
    public ParseFailure(String message) {
        super(message);
    }
}
