// Stand-in for the Godot engine's native bridge: the R8-renamed statics that project code calls, with
// the plainest bodies.
package org.godotengine.godot.nativeapi;

import android.app.Activity;
import android.content.DialogInterface;
import org.godotengine.godot.GodotActivity;

public class GodotNativeBridge {
    public static void b(GodotActivity activity, boolean flag) {
    }

    public static void c(Activity activity) {
    }

    public static void d(GodotNativeBridge bridge, boolean flag) {
    }

    public static void f(DialogInterface dialog, int which) {
    }

    public static void g(Activity activity) {
    }
}
