/*
 * Pairs two file lists, nonGames and unreadable. Equality and hashing follow the contents of both
 * lists, in order.
 */
package app.library;

import java.util.ArrayList;

public final class PageResult {
    public final ArrayList nonGames;
    public final ArrayList unreadable;

    public PageResult(ArrayList nonGames, ArrayList unreadable) {
        this.nonGames = nonGames;
        this.unreadable = unreadable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PageResult)) {
            return false;
        }
        PageResult pageResult = (PageResult) other;
        if (!this.nonGames.equals(pageResult.nonGames)) {
            return false;
        }
        return this.unreadable.equals(pageResult.unreadable);
    }

    @Override
    public final int hashCode() {
        return this.unreadable.hashCode() + (this.nonGames.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // Prints with the prefix Page rather than the class name, for example Page(nonGames=[a],
        // unreadable=[]).
        return "Page(nonGames=" + this.nonGames + ", unreadable=" + this.unreadable + ')';
    }
}
