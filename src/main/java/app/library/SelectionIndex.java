/*
 * Value pair of two maps, with equality, hashing and string form over both.
 */
package app.library;

import java.util.Map;

public final class SelectionIndex {
    /**
     * The fields are typed Object but always receive the Map arguments. They must be non-null,
     * because equals and hashCode call methods on them.
     */
    public final Object selections;
    public final Object trials;

    public SelectionIndex(Map selections, Map trials) {
        this.selections = selections;
        this.trials = trials;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SelectionIndex)) {
            return false;
        }
        SelectionIndex that = (SelectionIndex) other;
        return this.selections.equals(that.selections) && this.trials.equals(that.trials);
    }

    @Override
    public int hashCode() {
        // Computes trials' hash + 31 * selections' hash. The string form begins with "Index(".
        return trials.hashCode() + (selections.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "Index(selections=" + this.selections + ", trials=" + this.trials + ")";
    }
}
