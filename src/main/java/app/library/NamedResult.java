/*
 * FileNames variant holding one name string, stored as given.
 */
package app.library;

public final class NamedResult extends FileNames {
    public final String name;

    public NamedResult(String name) {
        this.name = name;
    }

}
