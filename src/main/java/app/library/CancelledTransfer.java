/*
 * Value object that records a cancelled transfer as two counts, bytes received and total size.
 * Equality and hashing use both fields.
 */
package app.library;

public final class CancelledTransfer extends HoldCodec {
    public final long received;
    public final long sizeBytes;

    public CancelledTransfer(long received, long sizeBytes) {
        this.received = received;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CancelledTransfer)) {
            return false;
        }
        CancelledTransfer that = (CancelledTransfer) other;
        // Only another CancelledTransfer can be equal. An InterruptedTransfer with the same
        // numbers is not equal.
        return this.received == that.received && this.sizeBytes == that.sizeBytes;
    }

    @Override
    public int hashCode() {
        long j = this.received;
        long j2 = this.sizeBytes;
        // Folds each long the way Long.hashCode does, then computes received + 31 * sizeBytes. For
        // example, received 1 and sizeBytes 2 give 1 + 62 = 63.
        return ((int) (j ^ (j >>> 32))) + (((int) (j2 ^ (j2 >>> 32))) * 31);
    }

    @Override
    public String toString() {
        return "Cancelled(received=" + this.received + ", sizeBytes=" + this.sizeBytes + ")";
    }
}
