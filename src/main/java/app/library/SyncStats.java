package app.library;

/**
 * Counts and timings of one pass; mutable so they can be filled in as the pass runs.
 */
public final class SyncStats {
    /**
     * Every field starts at zero.
     */
    public int fileCount;
    public int folderCount;
    public long readMs;
    public long matchMs;
    public long inflateMs;
    public long hashMs;
    public long writeMs;
    /** Time spent applying folder batches (folder scan). */
    public long applyNanos;
}
