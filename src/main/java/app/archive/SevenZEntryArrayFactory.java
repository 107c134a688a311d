package app.archive;

/** Creates 7z entry arrays of the requested size. */
public final class SevenZEntryArrayFactory implements java.util.function.IntFunction {
    @Override
    public final Object apply(int n) {
        // Every element starts null; callers fill the array themselves.
        return new org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry[n];
    }
}
