// Stand-in for the Godot engine's plug-in base class. getActivity, emitSignal, runOnHostThread and
// runOnRenderThread are public here because project helpers call them from other packages.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import java.util.Collections;
import java.util.Set;
import javax.microedition.khronos.opengles.GL10;
import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public Godot getGodot() {
        return godot;
    }

    public Activity getActivity() {
        return godot.getActivity();
    }

    public void emitSignal(String name, Object... args) {
        godot.emit(getPluginName(), name, args);
    }

    public void runOnHostThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }

    public void runOnRenderThread(Runnable action) {
        godot.runOnRenderThread(action);
    }

    public View onMainCreate(Activity activity) {
        return null;
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onMainResume() {
    }

    public void onMainPause() {
    }

    public void onMainDestroy() {
    }

    public void onGodotSetupCompleted() {
    }

    public void onGodotTerminating() {
    }

    /**
     * Nothing in this stub's host calls this, since no frames are drawn; the engine calls it on
     * each rendered frame.
     */
    public void onGLDrawFrame(GL10 gl) {
    }
}
