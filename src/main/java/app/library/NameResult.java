/*
 * DatabaseCheck result variant holding one name string, stored as given.
 */
package app.library;

public final class NameResult extends DatabaseCheck {
    public final String name;

    public NameResult(String name) {
        this.name = name;
    }

}
