/*
 * Value object that records an interrupted transfer as received and total byte counts. It has the
 * same equality and hash rules as CancelledTransfer, but it is a separate type.
 */
package app.library;

public final class InterruptedTransfer extends HoldCodec {
    public final long received;
    public final long sizeBytes;

    public InterruptedTransfer(long received, long sizeBytes) {
        this.received = received;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InterruptedTransfer)) {
            return false;
        }
        InterruptedTransfer that = (InterruptedTransfer) other;
        // Equality needs both the same class and the same two counts, so a CancelledTransfer is
        // never equal to an InterruptedTransfer.
        return this.received == that.received && this.sizeBytes == that.sizeBytes;
    }

    @Override
    public int hashCode() {
        long j = this.received;
        long j2 = this.sizeBytes;
        // Computes received + 31 * sizeBytes after folding each long to an int. For example,
        // received 10 and sizeBytes 0 give 10.
        return ((int) (j ^ (j >>> 32))) + (((int) (j2 ^ (j2 >>> 32))) * 31);
    }

    @Override
    public String toString() {
        return "Interrupted(received=" + this.received + ", sizeBytes=" + this.sizeBytes + ")";
    }
}
