/*
 * Attach result that holds one name string set at construction.
 */
package app.library;

public final class NamedProgress extends AttachResult {

    public final String name;

    public NamedProgress(String name) {
        this.name = name;
    }
}
