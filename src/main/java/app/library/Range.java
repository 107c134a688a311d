package app.library;

public final class Range {
    public final long start;
    public final long end;

    /**
     * start and end are stored unchecked; nothing enforces start <= end.
     */
    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /** A file's size and modification time, as scans keep them in a range. */
    public long getSize() {
        return start;
    }

    public long getModifiedAt() {
        return end;
    }
}
