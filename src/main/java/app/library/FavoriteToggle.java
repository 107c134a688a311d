/*
 * Value pair of two flags, known and favorite, compared field by field in equals and combined in
 * hashCode and toString.
 */
package app.library;

import app.util.TextKt;

public final class FavoriteToggle {
    public final boolean known;
    public final boolean favorite;

    public FavoriteToggle(boolean known, boolean favorite) {
        this.known = known;
        this.favorite = favorite;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FavoriteToggle)) {
            return false;
        }
        FavoriteToggle y = (FavoriteToggle) o;
        boolean known = y.known;
        // known is checked first and favorite only when known agrees; both must match for
        // equality.
        if (this.known != known) {
            return false;
        }
        return favorite == y.favorite;
    }

    @Override
    public final int hashCode() {
        // Uses Boolean.hashCode values 1231 for true and 1237 for false; for example, (true,
        // false) gives 1231 * 31 + 1237 = 39398.
        int hash = Boolean.hashCode(known) * 31;
        return Boolean.hashCode(favorite) + hash;
    }

    @Override
    public final String toString() {
        return TextKt.appendBoolThenString(new StringBuilder("FavoriteToggle(known=").append(known).append(", favorite="), favorite, ")");
    }
}
