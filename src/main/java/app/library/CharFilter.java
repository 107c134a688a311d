/*
 * Consumer for a stream of code points that builds filtered text in a StringBuilder the caller
 * owns, appending each kept code point as one or two chars.
 */
package app.library;

import java.util.function.IntConsumer;

public final class CharFilter implements IntConsumer {
    public final StringBuilder out;

    public CharFilter(StringBuilder out) {
        this.out = out;
    }

    // drops control, format (16) and line/paragraph separator (13, 14) code points
    public void accept(int codePoint) {
        int type = Character.getType(codePoint);
        if (!Character.isISOControl(codePoint) && type != 16 && type != 13 && type != 14) {
            this.out.appendCodePoint(codePoint);
        }
    }
}
