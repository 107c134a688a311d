package kotlin.collections;

import app.util.TextKt;

public abstract class GroupingKt {

    /**
     * Check that {@code fromIndex} and {@code toIndex} are in the range of {@code [0, size]}, and
     * throw an appropriate exception, if they aren't.
     */
    public static void checkRangeIndexes$kotlin_stdlib(int fromIndex, int toIndex, int size) {
        // Bounds are checked before order. For example, (-1, -2, 5) throws
        // IndexOutOfBoundsException, while (3, 2, 5) reaches the order check.
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        // An empty range with fromIndex equal to toIndex passes both checks.
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException(TextKt.concatMixedInts(fromIndex, toIndex, "fromIndex: ", " > toIndex: "));
        }
    }

    /**
     * Only the upper bound is checked here, and toIndex equal to size passes.
     */
    public static final void copyOfRangeToIndexCheck(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

}
