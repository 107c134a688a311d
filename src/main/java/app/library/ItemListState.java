/*
 * A MatchState that carries a list of VersionRow items; the constructor stores the list it is
 * given as is, without copying it.
 */
package app.library;

import java.util.ArrayList;

public final class ItemListState extends MatchState {
    public final ArrayList<VersionRow> items;

    public ItemListState(ArrayList<VersionRow> items) {
        this.items = items;
    }
}
