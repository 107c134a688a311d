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
}
