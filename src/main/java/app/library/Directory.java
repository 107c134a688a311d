/*
 * An immutable value of four longs (count, size, start, boundary) with field-by-field equality, a
 * combined hash and a readable toString.
 */
package app.library;

import app.util.TextKt;

public final class Directory {
    public final long count;
    public final long size;
    public final long start;
    public final long boundary;

    public Directory(long count, long size, long start, long boundary) {
        this.count = count;
        this.size = size;
        this.start = start;
        this.boundary = boundary;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Directory)) {
            return false;
        }
        Directory directory = (Directory) other;
        long count = directory.count;
        if (this.count != count) {
            return false;
        }
        if (size != directory.size) {
            return false;
        }
        if (start != directory.start) {
            return false;
        }
        // Equal only when all four fields match; the order of the checks only decides which
        // mismatch returns first.
        return boundary == directory.boundary;
    }

    @Override
    public final int hashCode() {
        // The running hash starts as count's hash times 31, then passes through TextKt.hashStep
        // with size and then start, both times with 31; boundary's hash is added last.
        int result = TextKt.hashStep(TextKt.hashStep(Long.hashCode(count) * 31, size, 31), start, 31);
        return Long.hashCode(boundary) + result;
    }

    @Override
    public final String toString() {
        return "Directory(count=" + count + ", size=" + size + ", start=" + start + ", boundary=" + boundary + ")";
    }
}
