/*
 * DatabaseCheck result variant holding one integer count, stored as given.
 */
package app.library;

public final class CodeCountResult extends DatabaseCheck {
    public final int count;

    public CodeCountResult(int count) {
        this.count = count;
    }

}
