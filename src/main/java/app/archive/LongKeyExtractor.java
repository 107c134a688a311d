package app.archive;

/**
 * Extracts a long key: an Integer's value (kind 0), a zip entry's disk number start (kind 1)
 * or its local header offset.
 */
public final class LongKeyExtractor implements java.util.function.ToLongFunction {
    public final int kind;

    public LongKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object value) {
        switch (kind) {
            case 0:
                // Unboxes and widens to long; a null Integer throws NullPointerException.
                return ((Integer) value);
            case 1:
                return ((org.apache.commons.compress.archivers.zip.ZipArchiveEntry) value).getDiskNumberStart();
            // Every kind other than 0 and 1 reads the local header offset.
            default:
                return ((org.apache.commons.compress.archivers.zip.ZipArchiveEntry) value).getLocalHeaderOffset();
        }
    }
}
