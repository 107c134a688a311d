/*
 * Immutable outcome of one sync history round: a RoundStatus and a received flag, both used by
 * equals, hashCode and toString.
 */
package app.library;

import app.util.TextKt;

public final class SyncHistoryRoundResult {
    public final RoundStatus status;
    public final boolean received;

    public SyncHistoryRoundResult(RoundStatus status, boolean z) {
        this.status = status;
        this.received = z;
    }

    /**
     * Defaults received to false.
     */
    public SyncHistoryRoundResult(RoundStatus status) {
        this(status, false);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SyncHistoryRoundResult)) {
            return false;
        }
        SyncHistoryRoundResult syncHistoryRoundResult = (SyncHistoryRoundResult) other;
        // status is compared by reference, so two results match only when they hold the same
        // RoundStatus instance.
        return this.status == syncHistoryRoundResult.status && this.received == syncHistoryRoundResult.received;
    }

    @Override
    public final int hashCode() {
        // The hash is the status hash × 31, plus 1231 when received is true or 1237 when it is
        // false.
        return Boolean.hashCode(this.received) + (this.status.hashCode() * 31);
    }

    @Override
    public final String toString() {
        RoundStatus roundStatus = this.status;
        boolean z = this.received;
        StringBuilder sb = new StringBuilder("SyncHistoryRoundResult(status=");
        sb.append(roundStatus);
        sb.append(", received=");
        return TextKt.appendBoolThenString(sb, z, ")");
    }

    /**
     * The no-argument form starts as BLOCKED with received set to false.
     */
    public SyncHistoryRoundResult() {
        this(RoundStatus.BLOCKED, false);
    }
}
