/*
 * Pairs a list of writes with a list of problems. equals and hashCode use both lists' contents in
 * order, and the lists are kept as given, not copied.
 */
package app.parse;

import java.util.ArrayList;

public final class ClauseParse {
    /**
     * Both fields must be non-null, since equals and hashCode call methods on them.
     */
    public final ArrayList writes;

    public final ArrayList problems;

    public ClauseParse(ArrayList writes, ArrayList problems) {
        this.writes = writes;
        this.problems = problems;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClauseParse)) {
            return false;
        }
        ClauseParse other = (ClauseParse) o;
        if (!writes.equals(other.writes)) {
            return false;
        }
        if (!problems.equals(other.problems)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Matches equals: the writes hash times 31, plus the problems hash.
        int result = writes.hashCode() * 31;
        return problems.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ClauseParse(writes=" + writes + ", problems=" + problems + ")";
    }
}
