/*
 * Pairs a long offset with a list of Integer values. Two writes are equal when the offsets match
 * and the lists hold equal values in the same order.
 */
package app.parse;

import java.util.ArrayList;

public final class SuperWrite {
    public final long offset;

    /**
     * Stored as given, so changing the list afterwards changes equals and hashCode.
     */
    public final ArrayList<Integer> values;

    public SuperWrite(long offset, ArrayList<Integer> values) {
        this.offset = offset;
        this.values = values;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SuperWrite)) {
            return false;
        }
        SuperWrite other = (SuperWrite) o;
        if (offset != other.offset) {
            return false;
        }
        if (!values.equals(other.values)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the upper and lower 32 bits together before the multiply by 31.
        int result = Long.hashCode(offset) * 31;
        return values.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "SuperWrite(offset=" + offset + ", values=" + values + ")";
    }
}
