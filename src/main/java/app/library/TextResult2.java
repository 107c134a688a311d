/*
 * SyncUtils subtype that carries a single text value.
 */
package app.library;

public final class TextResult2 extends SyncUtils {
    public final String text;

    public TextResult2(String str) {
        this.text = str;
    }
}
