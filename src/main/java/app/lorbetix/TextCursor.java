/*
 * Cursor over a 10-by-4 character grid. digit holds row times 10 plus column, and tableIndex picks
 * one of three 40-character alphabets laid out on that grid.
 */
package app.lorbetix;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TextCursor {
    public int digit;

    public int tableIndex;

    public final List<String> alphabets = CollectionsKt.listOf(new String[]{
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -_!",
        "abcdefghijklmnopqrstuvwxyz0123456789 -_!",
        "0123456789.,:;!?+-*/=()[]{}<>@#%&_'\"\\|$ "});

    /** 在 10 列 × 4 行的网格上移动光标，两个方向都回绕。 */
    public final void adjustDigit(int hStep, int vStep) {
        // Example: digit 9 with hStep 1 wraps to 0, and digit 35 with vStep 1 becomes 5.
        digit = (digit % 10 + hStep + 10) % 10 + ((digit / 10) + vStep + 4) % 4 * 10;
    }

    public final void cycleAlphabet(int step) {
        int nextIndex = tableIndex + step;
        tableIndex = (nextIndex + this.alphabets.size()) % this.alphabets.size();
    }
}
