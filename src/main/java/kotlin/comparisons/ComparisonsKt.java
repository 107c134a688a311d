/*
 * Static comparison helpers: a builds a CompositeComparator over one or more selector functions, b
 * compares two Comparables with null handling, and c returns the shared natural-order comparator.
 */
package kotlin.comparisons;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

import app.library.CompositeComparator;

public abstract class ComparisonsKt {
    public static CompositeComparator a(Function1... selectors) {
        // An empty selector list is rejected with IllegalArgumentException.
        if (selectors.length <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return new CompositeComparator(2, selectors);
    }

    public static int b(Comparable a, Comparable b) {
        // The same reference, including both null, gives 0; null sorts before any non-null value.
        return a == b ? 0 : a == null ? -1 : b == null ? 1 : a.compareTo(b);
    }

    public static Comparator c() {
        return NaturalOrderComparator.INSTANCE;
    }
}
