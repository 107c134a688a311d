/*
 * Orders VersionRows by how far their rev is from a fixed target rev, nearest first, counting a
 * null rev as 0.
 */
package app.library;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DistanceComparator implements Comparator {
    public final int target;

    public DistanceComparator(int target) {
        this.target = target;
    }

    @Override
    public final int compare(Object first, Object second) {
        Integer firstRev = ((VersionRow) first).rev;
        int firstValue = firstRev != null ? firstRev.intValue() : 0;
        int target = this.target;
        // For example, with target 5, rev 3 gives distance 2 and rev 8 gives 3, so rev 3 sorts
        // first; equal distances compare as 0.
        Integer firstDistance = Math.abs(firstValue - target);
        Integer secondRev = ((VersionRow) second).rev;
        return ComparisonsKt.compareValues(firstDistance, Math.abs((secondRev != null ? secondRev.intValue() : 0) - target));
    }
}
