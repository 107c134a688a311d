package app.library;

/**
 * PackInfoResult carrying a start and end index, stored without ordering or range checks.
 */
public final class ScanRange extends PackInfoResult {
    public final int startIndex;
    public final int endIndex;

    public ScanRange(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
