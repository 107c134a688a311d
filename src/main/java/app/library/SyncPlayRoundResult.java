/*
 * Value result of a play round: a RoundStatus plus a received flag.
 */
package app.library;

import app.util.TextKt;

public final class SyncPlayRoundResult {
    public final RoundStatus status;
    public final boolean received;

    /**
     * The no-argument form defaults to BLOCKED with received set to false.
     */
    public SyncPlayRoundResult() {
        this.status = RoundStatus.BLOCKED;
        this.received = false;
    }

    public SyncPlayRoundResult(RoundStatus status, boolean received) {
        this.status = status;
        this.received = received;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SyncPlayRoundResult)) {
            return false;
        }
        SyncPlayRoundResult that = (SyncPlayRoundResult) other;
        // status is compared by reference.
        return this.status == that.status && this.received == that.received;
    }

    @Override
    public int hashCode() {
        // Computes received's Boolean hash + 31 * status's hash. A null status would make this
        // throw.
        return Boolean.hashCode(this.received) + (this.status.hashCode() * 31);
    }

    @Override
    public String toString() {
        return TextKt.appendBoolThenString(new StringBuilder("SyncPlayRoundResult(status=").append(this.status).append(", received="), this.received, ")");
    }
}
