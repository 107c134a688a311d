/*
 * Comparator over Map entries. Kind 0 sorts ascending by String key. Any other kind sorts
 * descending by value, because it compares the second entry's value against the first's.
 */
package app.lorbetix;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class EntryValueOrder implements Comparator {
    public final int kind;

    public EntryValueOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object entry, Object entry1) {
        switch (kind) {
            case 0: {
                // Keys must be Strings here, or the cast fails.
                return ComparisonsKt.compareValues(((String) ((Map.Entry) entry).getKey()), ((String) ((Map.Entry) entry1).getKey()));
            }
            default: {
                return ComparisonsKt.compareValues((Comparable) (((Map.Entry) entry1).getValue()), (Comparable) (((Map.Entry) entry).getValue()));
            }
        }
    }
}
