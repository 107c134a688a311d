/*
 * Attach result that holds a boxed Integer index, which may be null.
 */
package app.library;

public final class IndexedProgress extends AttachResult {

    public final Integer index;

    public IndexedProgress(Integer i) {
        this.index = i;
    }
}
