/*
 * Comparator whose behaviour is picked by kind. Kind 0 delegates to a two-argument function, kind
 * 1 to an ItemComparator on DetailGameHit values, and any other kind chains selector functions in
 * order.
 */
package app.library;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CompositeComparator implements Comparator {
    public final int kind;
    public final Object comparators;

    public CompositeComparator(int kind, Object comparators) {
        this.kind = kind;
        this.comparators = comparators;
    }

    @Override
    public final int compare(Object a, Object b) {
        // comparators must match kind: a Function2 for 0, an ItemComparator for 1 and a Function1
        // array otherwise; any other pairing fails with ClassCastException.
        switch (kind) {
            case 0:
                return ((Number) ((Function2) comparators).invoke(a, b)).intValue();
            case 1:
                return ((Number) ((ItemComparator) comparators).invoke((DetailGameHit) a, (DetailGameHit) b)).intValue();
            default:
                // First selector that tells the two apart decides.
                Function1[] function1Arr = (Function1[]) comparators;
                int iCompare = 0;
                for (Function1 function1 : function1Arr) {
                    iCompare = ComparisonsKt.compareValues((Comparable) function1.invoke(a), (Comparable) function1.invoke(b));
                    if (iCompare != 0) {
                        return iCompare;
                    }
                }
                // Reached only when every selector ties or the array is empty; in both cases the
                // result is 0.
                return iCompare;
        }
    }
}
