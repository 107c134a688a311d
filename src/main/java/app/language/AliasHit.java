/*
 * Immutable result of an alias lookup: the game id plus two match flags, with equality and hash
 * over all three fields.
 */
package app.language;

import app.util.TextKt;

/** A game id found through an alias, with how well it matched. */
public final class AliasHit {
    public final long gameId;
    public final boolean exactMatch;
    public final boolean preferred;

    public AliasHit(long gameId, boolean exactMatch, boolean preferred) {
        this.gameId = gameId;
        this.exactMatch = exactMatch;
        this.preferred = preferred;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AliasHit)) return false;
        AliasHit other = (AliasHit) o;
        if (gameId != other.gameId) return false;
        if (exactMatch != other.exactMatch) return false;
        return preferred == other.preferred;
    }

    @Override
    public final int hashCode() {
        // TextKt.hashBoolean gets the id hash times 31, the multiplier 31 and exactMatch. Then
        // preferred is added through Boolean.hashCode, which is 1231 for true and 1237 for false.
        int result = TextKt.hashBoolean(Long.hashCode(gameId) * 31, 31, exactMatch);
        return Boolean.hashCode(preferred) + result;
    }

    @Override
    public final String toString() {
        return "AliasHit(gameId=" + gameId + ", exactMatch=" + exactMatch + ", preferred=" + preferred + ")";
    }
}
