/*
 * Value made of three long counters (changes, data version and catalog epoch). Two stamps are
 * equal only when all three match, and the hash and text form use the same three fields.
 */
package app.library;

import app.util.HashCombiner;

public final class ShelfStamp {
    public final long changes;
    public final long dataVersion;
    public final long catalogEpoch;

    public ShelfStamp(long changes, long dataVersion, long catalogEpoch) {
        this.changes = changes;
        this.dataVersion = dataVersion;
        this.catalogEpoch = catalogEpoch;
    }

    /**
     * The fields are compared in declaration order, and the method returns false at the first one
     * that differs.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ShelfStamp)) {
            return false;
        } else {
            ShelfStamp that = (ShelfStamp) o;
            if (this.changes != that.changes) {
                return false;
            } else if (this.dataVersion != that.dataVersion) {
                return false;
            } else {
                return this.catalogEpoch == that.catalogEpoch;
            }
        }
    }

    public int hashCode() {
        // Long.hashCode(v) is (int)(v ^ (v >>> 32)), so small non-negative values hash to
        // themselves; changes 5 contributes 5 * 31 before dataVersion is folded in. catalogEpoch's
        // hash is added last.
        int result = HashCombiner.combineLong(Long.hashCode(this.changes) * 31, this.dataVersion, 31);
        return Long.hashCode(this.catalogEpoch) + result;
    }

    public String toString() {
        // For example, ShelfStamp(changes=1, dataVersion=2, catalogEpoch=3).
        return "ShelfStamp(changes=" + this.changes + ", dataVersion=" + this.dataVersion + ", catalogEpoch=" + this.catalogEpoch + ")";
    }
}
