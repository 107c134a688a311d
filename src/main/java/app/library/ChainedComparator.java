/*
 * One Comparator class whose mode picks one of six orderings. Five of the six modes ask a delegate
 * comparator first and break its ties with a field of the compared rows. Modes 0, 1, 4 and the
 * default break ties in ascending order. Mode 2 breaks source ties by slot priority, highest
 * first. Mode 3 has no delegate comparator and orders paths by weights from a map, heaviest first.
 * Because mode 1 wraps another ChainedComparator, orderings can be stacked.
 */
package app.library;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class ChainedComparator implements Comparator {
    /**
     * Any value other than 0 to 4 takes the default, record-id branch.
     */
    public final int mode;
    /**
     * The expected type depends on mode: DistanceComparator, ChainedComparator, SourceComparator,
     * a LinkedHashMap of weights, ItemComparator or RecordComparator. A mismatch throws
     * ClassCastException on the first compare.
     */
    public final Object delegate;

    public ChainedComparator(int mode, Object delegate) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                {
                    int compare = ((DistanceComparator) this.delegate).compare(first, second);
                    // Rows equally far from the target are ordered by rev ascending, with null
                    // counted as 0; e.g. with target 3, revs 2 and 4 tie at distance 1 and rev 2
                    // comes first.
                    if (compare == 0) {
                        Integer firstRev = ((VersionRow) first).rev;
                        Integer firstValue = firstRev == null ? Integer.valueOf(0) : firstRev;
                        Integer secondRev = ((VersionRow) second).rev;
                        compare = ComparisonsKt.compareValues(firstValue, secondRev == null ? Integer.valueOf(0) : secondRev);
                    }
                    return compare;
                }
            case 1:
                {
                    // Ties left by the wrapped comparator fall to versionId ascending.
                    int compare = ((ChainedComparator) this.delegate).compare(first, second);
                    return compare == 0
                            ? ComparisonsKt.compareValues(Long.valueOf(((VersionRow) first).versionId), Long.valueOf(((VersionRow) second).versionId))
                            : compare;
                }
            case 2:
                {
                    int compare = ((SourceComparator) this.delegate).compare(first, second);
                    if (compare == 0) {
                        // 无槽位的备份来源按名称中的编号排序
                        SourceCandidate right = (SourceCandidate) second;
                        SourceSlot rightSlot = right.slot;
                        long fallback = 0L;
                        long rightPriority;
                        if (rightSlot != null) {
                            rightPriority = rightSlot.priority;
                        } else {
                            StorageRoot root = right.root;
                            // A backup root without a slot gets 4 minus the number in its name:
                            // the text before '@' (or the whole name) loses its bak prefix. For
                            // example, bak1@x gives 3. A remainder that is not a number throws
                            // NumberFormatException. Other roots get 0.
                            rightPriority = root.type.equals("backup")
                                    ? 4L - Long.parseLong(StringsKt.removePrefix(StringsKt.substringBefore(root.name, '@', root.name), "bak"))
                                    : 0L;
                        }
                        Long rightKey = rightPriority;
                        SourceCandidate left = (SourceCandidate) first;
                        SourceSlot leftSlot = left.slot;
                        Long leftKey;
                        if (leftSlot != null) {
                            leftKey = leftSlot.priority;
                        } else {
                            StorageRoot root = left.root;
                            leftKey = root.type.equals("backup")
                                    ? 4L - Long.parseLong(StringsKt.removePrefix(StringsKt.substringBefore(root.name, '@', root.name), "bak"))
                                    : fallback;
                        }
                        // Right is passed before left, so the higher priority sorts first.
                        compare = ComparisonsKt.compareValues(rightKey, leftKey);
                    }
                    return compare;
                }
            case 3:
                {
                    // Each path is reduced to its PathKeys key and looked up in the weight map; a
                    // key with no entry weighs 0.
                    String key = PathKeys.key(((PathItem) second).path);
                    LinkedHashMap weights = (LinkedHashMap) this.delegate;
                    Long rightWeight = (Long) weights.get(key);
                    Long rightValue = rightWeight != null ? rightWeight.longValue() : 0L;
                    Long leftWeight = (Long) weights.get(PathKeys.key(((PathItem) first).path));
                    // Right is passed before left, so weights sort descending; e.g. weights 5 and
                    // 2 put the path weighing 5 first.
                    return ComparisonsKt.compareValues(rightValue, leftWeight != null ? leftWeight.longValue() : 0L);
                }
            case 4:
                {
                    // Ties from ItemComparator fall to sortKey ascending.
                    int compare = ((ItemComparator) this.delegate).compare(first, second);
                    return compare == 0
                            ? ComparisonsKt.compareValues(((OrderedItem) first).sortKey, ((OrderedItem) second).sortKey)
                            : compare;
                }
            default:
                {
                    // Ties from RecordComparator fall to the record id ascending.
                    int compare = ((RecordComparator) this.delegate).compare(first, second);
                    return compare == 0
                            ? ComparisonsKt.compareValues(Long.valueOf(((IndexedRecord) first).id), Long.valueOf(((IndexedRecord) second).id))
                            : compare;
                }
        }
    }
}
