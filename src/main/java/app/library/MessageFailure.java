/*
 * PackUtils2 subtype that holds one message string set at construction.
 */
package app.library;

public final class MessageFailure extends PackUtils2 {

    public final String message;

    public MessageFailure(String message) {
        this.message = message;
    }
}
