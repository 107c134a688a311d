/*
 * PreferencesStore variant holding one text string, stored as given.
 */
package app.library;

public final class TextResult extends PreferencesStore {
    public final String text;

    public TextResult(String text) {
        this.text = text;
    }

}
