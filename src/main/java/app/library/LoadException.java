/*
 * Checked exception for load failures; it carries only the message string it is given.
 */
package app.library;

public final class LoadException extends Exception {

    public LoadException(String message) {
        super(message);
    }
}
