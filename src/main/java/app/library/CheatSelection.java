/*
 * Immutable value pairing a kind string with a list of CheatListEntry items. Equality and hashing
 * compare the string and the list contents through their own equals and hashCode.
 */
package app.library;

import java.util.List;

public final class CheatSelection {

    public final String kind;
    public final List<CheatListEntry> entries;

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * entries and alter the results of equals and hashCode.
     */
    public CheatSelection(String kind, List<CheatListEntry> list) {
        this.kind = kind;
        this.entries = list;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CheatSelection)) {
            return false;
        }
        CheatSelection cheatSelection = (CheatSelection) other;
        return this.kind.equals(cheatSelection.kind) && this.entries.equals(cheatSelection.entries);
    }

    @Override
    public final int hashCode() {
        return this.entries.hashCode() + (this.kind.hashCode() * 31);
    }

    @Override
    public final String toString() {
        String str = this.kind;
        Object list = this.entries;
        StringBuilder sb = new StringBuilder();
        sb.append("CheatSelection(kind=");
        sb.append(str);
        sb.append(", entries=");
        sb.append(list);
        sb.append(")");
        return sb.toString();
    }
}
