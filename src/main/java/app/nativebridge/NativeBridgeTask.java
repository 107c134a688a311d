/*
 * Packs an activity and an action code into a Runnable, so that one of two GodotNativeBridge calls
 * can be posted and run later.
 */
package app.nativebridge;

import android.app.Activity;

import org.godotengine.godot.nativeapi.GodotNativeBridge;

public final class NativeBridgeTask implements Runnable {
    // Selects which bridge call run() makes
    public final int action;
    public final Activity activity;

    public NativeBridgeTask(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only action 0 calls g; any other value, including negative ones, falls through to c with
        // the same activity.
        switch (this.action) {
            case 0:
                GodotNativeBridge.g(this.activity);
                return;
            default:
                GodotNativeBridge.c(this.activity);
                return;
        }
    }
}
