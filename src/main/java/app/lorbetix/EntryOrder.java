/*
 * Comparator over Map entries. Kind 0 ranks keys by their position in a list and puts unlisted
 * keys after them in text order. Any other kind applies an EntryValueOrder and breaks ties by the
 * keys' natural order.
 */
package app.lorbetix;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class EntryOrder implements Comparator {
    public final int kind;

    public final Object order;

    public EntryOrder(int kind, Object order) {
        this.kind = kind;
        this.order = order;
    }

    @Override
    public final int compare(Object entry, Object entry1) {
        switch (kind) {
            case 0: {
                Map.Entry a = (Map.Entry) entry;
                List order = (List) this.order;
                int ia = order.indexOf(a.getKey());
                // A listed key becomes 0, then a two-digit index, then the key; an unlisted one
                // becomes 1 plus the key. With order [b, a], a gives 001a, b gives 000b and z
                // gives 1z, so the result is b, a, z.
                String ka = ia >= 0
                        ? String.format("0%02d%s", Arrays.copyOf(new Object[]{Integer.valueOf(ia), a.getKey()}, 2))
                        : "1" + a.getKey();
                Map.Entry b = (Map.Entry) entry1;
                int ib = order.indexOf(b.getKey());
                String kb = ib >= 0
                        ? String.format("0%02d%s", Arrays.copyOf(new Object[]{Integer.valueOf(ib), b.getKey()}, 2))
                        : "1" + b.getKey();
                return ComparisonsKt.compareValues(ka, kb);
            }
            default: {
                int c = ((EntryValueOrder) this.order).compare(entry, entry1);
                return c == 0
                        ? ComparisonsKt.compareValues((Comparable) (((Map.Entry) entry).getKey()), (Comparable) (((Map.Entry) entry1).getKey()))
                        : c;
            }
        }
    }
}
