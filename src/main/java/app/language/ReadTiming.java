/*
 * Mutable pair of nanosecond counters that start at zero, with no constructor; equality and hash
 * compare both current values.
 */
package app.language;

/** Time spent on the two costs of a read. */
public final class ReadTiming {
    /** Time spent decompressing. */
    public long inflateNanos;
    /** Time spent hashing. */
    public long hashNanos;

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReadTiming)) return false;
        ReadTiming other = (ReadTiming) o;
        if (inflateNanos != other.inflateNanos) return false;
        return hashNanos == other.hashNanos;
    }

    @Override
    public final int hashCode() {
        // The hash is computed from the current fields, so it changes whenever either counter is
        // updated.
        int result = Long.hashCode(inflateNanos) * 31;
        return Long.hashCode(hashNanos) + result;
    }

    @Override
    public final String toString() {
        return "ReadTiming(inflateNanos=" + inflateNanos + ", hashNanos=" + hashNanos + ")";
    }
}
