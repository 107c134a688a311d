// Stand-in for the Godot engine's dialog helpers: the R8-renamed statics that project code calls, with
// the plainest bodies (no dialog is shown).
package org.godotengine.godot.utils;

import android.app.Activity;
import android.widget.EditText;
import kotlin.jvm.internal.Ref;

public final class DialogUtils {
    private DialogUtils() {
    }

    public static void a(Activity activity, String title, String message, EditText edit) {
    }

    public static void h(Activity activity, String title, String message, String[] buttons, Ref.ObjectRef<?> callback) {
    }

    public static void i() {
    }
}
