/*
 * Immutable candidate from a name lookup: its index, when it was seen, the game id, a uniqueness
 * flag and a list of other entries. Equality, hash and text cover all five fields.
 */
package app.language;

import java.util.List;

import app.util.TextKt;

/** One snapshot considered as the identity of a game, found by name. */
public final class NameHit {
    public final int index;
    public final long seenAtMillis;
    public final long gameId;
    public final boolean unique;
    /**
     * Declared as Object but set from the constructor's List, so equals and hashCode use the
     * list's own content-based versions.
     */
    public final Object others;

    public NameHit(int index, long seenAtMillis, long gameId, boolean unique, List others) {
        this.index = index;
        this.seenAtMillis = seenAtMillis;
        this.gameId = gameId;
        this.unique = unique;
        this.others = others;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NameHit)) return false;
        NameHit other = (NameHit) o;
        if (index != other.index) return false;
        if (seenAtMillis != other.seenAtMillis) return false;
        if (gameId != other.gameId) return false;
        if (unique != other.unique) return false;
        return others.equals(other.others);
    }

    @Override
    public final int hashCode() {
        // Chains TextKt helpers outward from index times 31: hashLong for seenAtMillis, then
        // hashLong for gameId, then hashBoolean for unique. The list hash is added last.
        int result = TextKt.hashBoolean(TextKt.hashLong(TextKt.hashLong(Integer.hashCode(index) * 31, seenAtMillis, 31), gameId, 31), 31, unique);
        return others.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "NameHit(index=" + index + ", seenAtMillis=" + seenAtMillis + ", gameId=" + gameId + ", unique=" + unique
                + ", others=" + others + ")";
    }
}
