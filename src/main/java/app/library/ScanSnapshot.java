/*
 * Value that holds one listed count. Its text always shows active=false, and its hash adds a
 * constant false term before the count.
 */
package app.library;

public final class ScanSnapshot {

    public final int listed;

    public ScanSnapshot(int listed) {
        this.listed = listed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScanSnapshot)) {
            return false;
        }
        ScanSnapshot scanSnapshot = (ScanSnapshot) other;
        scanSnapshot.getClass();
        return this.listed == scanSnapshot.listed;
    }

    @Override
    public final int hashCode() {
        // The first term is Boolean.hashCode(false) × 31, which is 1237 × 31 = 38347, so listed =
        // 2 hashes to 38349.
        int iHashCode = Boolean.hashCode(false) * 31;
        return Integer.hashCode(this.listed) + iHashCode;
    }

    @Override
    public final String toString() {
        return "ScanSnapshot(active=false, listed=" + this.listed + ")";
    }
}
