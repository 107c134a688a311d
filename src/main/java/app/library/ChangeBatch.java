/*
 * Immutable value grouping a timestamp, a SessionChangeList and a flag; equals, hashCode and
 * toString cover all three fields.
 */
package app.library;

import app.util.TextKt;

public final class ChangeBatch {
    public final long at;
    public final SessionChangeList changes;
    public final boolean fromResult;

    public ChangeBatch(long j, SessionChangeList changes, boolean z) {
        this.at = j;
        this.changes = changes;
        this.fromResult = z;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChangeBatch)) {
            return false;
        }
        ChangeBatch changeBatch = (ChangeBatch) other;
        return this.at == changeBatch.at && this.changes.equals(changeBatch.changes) && this.fromResult == changeBatch.fromResult;
    }

    @Override
    public final int hashCode() {
        // Folds at, changes and then fromResult with a multiplier of 31. It hashes exactly the
        // fields equals compares, so equal batches hash alike.
        return Boolean.hashCode(this.fromResult) + ((this.changes.hashCode() + (Long.hashCode(this.at) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Passes the builder, the flag and the closing parenthesis to a helper, which finishes the
        // text.
        return TextKt.appendBoolThenString(new StringBuilder("ChangeBatch(at=").append(this.at).append(", changes=").append(this.changes).append(", fromResult="), this.fromResult, ")");
    }
}
