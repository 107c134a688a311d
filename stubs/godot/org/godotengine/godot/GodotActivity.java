// Stand-in for the Godot engine's host activity (the engine is not part of this project). It does the
// host's part only: creates the Godot object, loads the plug-ins that the manifest's meta-data names
// (org.godotengine.plugin.v2.<Name> = class), and hands them the activity's lifecycle and results.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;

public class GodotActivity extends Activity implements GodotHost {
    public static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
    private static final String TAG = "GodotHost";

    protected Godot godot;
    private final List<GodotPlugin> plugins = new ArrayList<>();
    private final Map<String, String> failedPlugins = new LinkedHashMap<>();

    public Godot getGodot() {
        return godot;
    }

    public List<GodotPlugin> getPlugins() {
        return plugins;
    }

    /** Plug-ins the manifest names that could not be loaded, with the reason. */
    public Map<String, String> getFailedPlugins() {
        return failedPlugins;
    }

    /** The plug-ins the manifest names: plug-in name to class name. */
    public Map<String, String> declaredPlugins() {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                for (String key : info.metaData.keySet()) {
                    if (key.startsWith(PLUGIN_PREFIX)) out.put(key.substring(PLUGIN_PREFIX.length()), String.valueOf(info.metaData.get(key)));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no application info", e);
        }
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is a bare FrameLayout holding only the plug-ins' views; no engine render
        // surface is created, unlike the real host.
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        godot = new Godot(this);
        for (Map.Entry<String, String> entry : declaredPlugins().entrySet()) {
            try {
                GodotPlugin plugin = (GodotPlugin) Class.forName(entry.getValue()).getConstructor(Godot.class).newInstance(godot);
                plugins.add(plugin);
                GodotPluginRegistry.getPluginRegistry().register(plugin);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                failedPlugins.put(entry.getKey(), e.toString());
                Log.w(TAG, "plug-in " + entry.getKey() + " not loaded: " + e);
            }
        }
        for (GodotPlugin plugin : plugins) {
            View view = plugin.onMainCreate(this);
            if (view != null) root.addView(view);
        }
        // Here the run status becomes STARTED and setup-completed is delivered at once inside
        // onCreate, with no engine startup before it as in the real host.
        godot.setRunStatus(Godot.RunStatus.STARTED);
        for (GodotPlugin plugin : plugins) plugin.onGodotSetupCompleted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (GodotPlugin plugin : plugins) plugin.onMainResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (GodotPlugin plugin : plugins) plugin.onMainPause();
    }

    @Override
    protected void onDestroy() {
        for (GodotPlugin plugin : plugins) plugin.onGodotTerminating();
        for (GodotPlugin plugin : plugins) {
            plugin.onMainDestroy();
            GodotPluginRegistry.getPluginRegistry().unregister(plugin);
        }
        godot.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (GodotPlugin plugin : plugins) plugin.onMainActivityResult(requestCode, resultCode, data);
    }

    public static void f(View view, GodotActivity activity, View content, int left, int top, int right, int bottom,
                         int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }
}
