/*
 * Holds the set {1, 2, 3, 4}; the two-element set built in the static block is discarded.
 */
package app.library;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class NumberSets {

    public static final Set<Integer> ONE_TO_FOUR = ArraysKt.toSet(new Integer[]{1, 2, 3, 4});

    static {
        ArraysKt.toSet(new Integer[]{1, 2});
    }
}
