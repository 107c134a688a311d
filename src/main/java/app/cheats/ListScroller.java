/*
 * Selection and scroll state for a list of CheatRow items, animated by three springs: cursorSpring
 * follows the selected index, targetSpring's goal is also set to the selection, and scrollSpring's
 * goal is the top row of the window. clampScroll recomputes the scroll goal from the current
 * selection, and listHeight reads the springs' current positions.
 */
package app.cheats;

import java.util.List;

import app.bridge.AppHelpers;

import kotlin.collections.CollectionsKt;

public final class ListScroller {
    public final SpringValue cursorSpring;
    public final SpringValue targetSpring;
    public final SpringValue scrollSpring;
    public final boolean compact;
    public final boolean dimmed;
    public final boolean isGrid;
    public int selected;
    public float scroll;
    public List<CheatRow> items;

    public ListScroller(boolean isGrid, List<CheatRow> items) {
        this(isGrid, items, false, false, 0);
    }

    public ListScroller(boolean isGrid, List<CheatRow> items, boolean compact) {
        this(isGrid, items, compact, false, 0);
    }

    // Bits 4 and 8 of mask fall back to false for compact and dimmed.
    public ListScroller(boolean isGrid, List<CheatRow> items, boolean compact, boolean dimmed, int mask) {
        compact = (mask & 4) != 0 ? false : compact;
        dimmed = (mask & 8) != 0 ? false : dimmed;
        this.isGrid = isGrid;
        this.items = items;
        this.compact = compact;
        this.dimmed = dimmed;
        this.cursorSpring = new SpringValue(0.0f, 210.0f, 24.0f);
        this.targetSpring = new SpringValue(0.0f, 330.0f, 31.0f);
        this.scrollSpring = new SpringValue(0.0f, 220.0f, 28.0f);
    }

    /**
     * Keeps at least one row above the selection and keeps it no lower than the second-to-last
     * visible row; e.g. selected 10, visibleCount 8, goal 0 gives 10 > 6, so goal 4, then clamped
     * to 0..max(0, size-8).
     */
    public final void clampScroll() {
        int sel = selected;
        SpringValue selection = targetSpring;
        selection.goal = sel;
        SpringValue scroller = scrollSpring;
        float position = scroller.goal;
        if (sel < position + 1.0f) {
            position = sel - 1.0f;
        } else if (sel > (visibleCount() + position) - 2.0f) {
            position = (selected - visibleCount()) + 2.0f;
        }
        scroller.goal = AppHelpers.clampFloat(position, 0.0f, Math.max(0, items.size() - visibleCount()));
    }

    public final int visibleCount() {
        // Compact lists show 5 rows; otherwise 8, dropping to 7 once scroll is above zero.
        return compact ? 5 : scroll > 0.0f ? 7 : 8;
    }

    public final float rowHeight() {
        return compact ? 60.0f : 42.0f;
    }

    public final float listHeight() {
        if (isGrid) {
            return 314.0f;
        }
        // Grows while targetSpring leads scrollSpring, by their gap in rows times rowHeight.
        return (compact ? 214 : 206) + scroll + ((targetSpring.position - scrollSpring.position) * rowHeight());
    }

    public final boolean moveSelection(int delta, boolean wrap) {
        int sel = selected;
        int count = items.size();
        int next;
        // With wrap false, -1 from the first row jumps to the last and +1 from the last jumps to
        // the first; with wrap true the step is clamped at the ends; an empty list yields 0.
        if (count <= 0) {
            next = 0;
        } else if (!wrap && delta == -1 && sel == 0) {
            next = count - 1;
        } else if (wrap || delta != 1 || sel != count - 1) {
            next = AppHelpers.clampInt(sel + delta, 0, count - 1);
        } else {
            next = 0;
        }
        if (next == selected) {
            return false;
        }
        select(next);
        return true;
    }

    public final void select(int index) {
        float value = selected = AppHelpers.clampInt(index, 0, CollectionsKt.getLastIndex(items));
        cursorSpring.goal = value;
    }
}
