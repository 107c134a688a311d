/*
 * Robolectric tests of the app's entry points: the launcher activity that starts the Godot engine
 * with its declared plugins, the boot receiver, the package-update receiver and the warmup
 * service. Each test drives one component directly, through its activity lifecycle, onReceive or
 * onBind. It then checks the effect on the plugin registry, the package manager's component state,
 * the started-activity queue or a marker file.
 */
package com.rallezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.rallezo.bridge.BootReceiver;
import com.rallezo.emu.EmuWarmup;
import com.rallezo.library.AppUpdateReceiver;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherHostsThePluginsTheManifestNames() {
        // setup() takes the activity through create, start and resume, so the engine should
        // already be running when the next lines look at it.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = launcher.get();
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Bridge", "com.rallezo.bridge.BridgePlugin");
        expected.put("GameVideo", "com.rallezo.bridge.GameVideoPlugin");
        // Map.equals ignores the LinkedHashMap's order, so this checks only the plugin names and
        // their class names.
        assertEquals(expected, activity.declaredPlugins());
        assertEquals(Godot.RunStatus.STARTED, activity.getGodot().getRunStatus());
        for (String name : expected.keySet()) {
            boolean loaded = GodotPluginRegistry.getPluginRegistry().getPlugin(name) != null;
            // Each declared plugin must be either registered or listed as failed, never both and
            // never neither.
            assertTrue(name, loaded != activity.getFailedPlugins().containsKey(name));
        }
        // A relaunch in the same process: the video stop that the Bridge hands on at destroy reaches the
        // ended engine's render thread while the next launcher starts.
        launcher.pause().stop().destroy();
        assertEquals(Godot.RunStatus.STARTED, Robolectric.buildActivity(LauncherActivity.class).setup().get().getGodot().getRunStatus());
    }

    @Test
    public void bootReceiverTurnsItselfOffOnlyWhenEnabled() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, BootReceiver.class);
        // In the DEFAULT state, a boot broadcast leaves the receiver as it is; only an explicitly
        // enabled receiver switches itself to disabled.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(component));
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
    }

    @Test
    public void updateReceiverReopensTheAppOnlyWithItsMarker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        new AppUpdateReceiver().onReceive(app, replaced);
        // Without the marker file, the update broadcast starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        File marker = new File(app.getNoBackupFilesDir(), "app-update-relaunch");
        // createNewFile returning true shows the marker did not exist before.
        assertTrue(marker.createNewFile());
        new AppUpdateReceiver().onReceive(app, replaced);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        // The relaunch carries the updated flag, and the receiver deletes the marker, so a later
        // update broadcast without a new marker starts nothing.
        assertTrue(started.getBooleanExtra("com.rallezo.updated", false));
        assertFalse(marker.exists());
    }

    @Test
    public void warmupServiceAnswersABind() {
        // create() builds the service, and a bind must return a binder.
        assertNotNull(Robolectric.buildService(EmuWarmup.class).create().get().onBind(new Intent()));
    }
}
