/*
 * Named section of cheat leaves: a title, a dataRef string and a mutable list of CheatLeaf items,
 * held as a CheatPageState.
 */
package app.cheats;

import java.util.ArrayList;



public final class MenuSection extends CheatPageState {
    public final String title;
    public final String dataRef;
    public final ArrayList<CheatLeaf> items;

    public MenuSection(String title, String dataRef, ArrayList<CheatLeaf> items) {
        this.title = title;
        this.dataRef = dataRef;
        this.items = items;
    }
}
