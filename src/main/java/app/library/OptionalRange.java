/*
 * TransferResult holding two nullable Integer bounds, stored as given.
 */
package app.library;

public final class OptionalRange extends TransferResult {
    public final Integer low;
    public final Integer high;

    public OptionalRange(Integer num, Integer num2) {
        this.low = num;
        this.high = num2;
    }
}
