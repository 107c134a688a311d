/*
 * DatabaseCheck result variant holding one integer code, stored as given.
 */
package app.library;

public final class CodeResult extends DatabaseCheck {
    public final int code;

    public CodeResult(int code) {
        this.code = code;
    }

}
