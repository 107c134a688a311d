/*
 * Orders VideoGame objects so that a game whose id equals gameId comes before all others.
 */
package app.library;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class GameIdComparator implements Comparator {
    public final long gameId;

    public GameIdComparator(long gameId) {
        this.gameId = gameId;
    }

    public int compare(Object o1, Object o2) {
        // compareValues puts false before true, and "id != gameId" is false for the matching game,
        // so that game sorts first. Any two matches, or any two non-matches, compare as 0, so a
        // stable sort keeps their relative order.
        return ComparisonsKt.compareValues(((VideoGame) o1).id != this.gameId, ((VideoGame) o2).id != this.gameId);
    }
}
