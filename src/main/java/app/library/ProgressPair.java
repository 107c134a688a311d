/*
 * DownloadResult carrying an offset and a length, stored as given with no range check.
 */
package app.library;

public final class ProgressPair extends DownloadResult {
    public final int offset;
    public final int length;

    public ProgressPair(int i, int i2) {
        this.offset = i;
        this.length = i2;
    }
}
