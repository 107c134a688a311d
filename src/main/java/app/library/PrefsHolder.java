/*
 * Holds one Android SharedPreferences instance, set at construction, in a public final field.
 */
package app.library;

import android.content.SharedPreferences;

public final class PrefsHolder {
    public final SharedPreferences prefs;

    public PrefsHolder(SharedPreferences prefs) {
        this.prefs = prefs;
    }
}
