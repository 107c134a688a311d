/*
 * Attach result that holds two ints, start and end, in constructor order.
 */
package app.library;

public final class RangeProgress extends AttachResult {
    public final int start;
    public final int end;

    public RangeProgress(int i, int i2) {
        this.start = i;
        this.end = i2;
    }
}
