/*
 * Value pair of a generation counter and an active flag, with equality and hashing over both
 * fields.
 */
package app.library;

public final class ExportScanState {
    public final boolean active;
    public final long generation;

    /**
     * The arguments come in the order generation, then active, which is the reverse of the field
     * order.
     */
    public ExportScanState(long j, boolean z) {
        this.active = z;
        this.generation = j;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportScanState)) {
            return false;
        }
        ExportScanState that = (ExportScanState) other;
        return this.active == that.active && this.generation == that.generation;
    }

    @Override
    public int hashCode() {
        // For generation 5 and active true this gives 5 + 31 * 1231 = 38166, since
        // Boolean.hashCode(true) is 1231.
        return Long.hashCode(this.generation) + (Boolean.hashCode(this.active) * 31);
    }

    @Override
    public String toString() {
        return "ExportScanState(active=" + this.active + ", generation=" + this.generation + ")";
    }
}
