/*
 * Immutable link from a version id to its game id; two hits are equal only when both ids match.
 */
package app.language;

/** A version row and the game it belongs to. */
public final class VersionHit {
    public final long versionId;
    public final long gameId;

    public VersionHit(long versionId, long gameId) {
        this.versionId = versionId;
        this.gameId = gameId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionHit)) return false;
        VersionHit other = (VersionHit) o;
        if (versionId != other.versionId) return false;
        return gameId == other.gameId;
    }

    @Override
    public final int hashCode() {
        // Ids 7 and 2 give 7 * 31 + 2 = 219, since Long.hashCode of a small non-negative long is
        // the value itself.
        int result = Long.hashCode(versionId) * 31;
        return Long.hashCode(gameId) + result;
    }

    @Override
    public final String toString() {
        return "VersionHit(versionId=" + versionId + ", gameId=" + gameId + ")";
    }
}
