package com.rallezo.bridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.os.Looper;
import com.rallezo.app.LauncherActivity;
import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

/** The Godot UI's part for tests: the launcher, the Bridge plug-in it loaded, the signals it emits. */
public final class LauncherHost {
    public final ActivityController<LauncherActivity> launcher;
    public final BridgePlugin bridge;
    public final List<String> signals = new ArrayList<>();

    public LauncherHost() {
        // The user has granted "All files access", as the folder jobs need.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher.get().getGodot().signalListener = (plugin, signal, args) -> {
            synchronized (signals) {
                signals.add(signal + (args != null && args.length > 0 ? " " + args[0] : ""));
            }
        };
        bridge = (BridgePlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("Bridge");
        assertNotNull(launcher.get().getFailedPlugins().get("Bridge"), bridge);
        await("library open", () -> new JSONObject(bridge.status()).getBoolean("ready"));
    }

    /** Runs the main looper until [done] holds (at most 10 s). */
    public void await(String what, ThrowingCondition done) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            while (!done.holds()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                // The main looper's clock moves on with the wait, so delayed posts run too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    public String signal(String prefix) {
        synchronized (signals) {
            for (String s : signals) if (s.startsWith(prefix)) return s;
        }
        return null;
    }

    /** Adds [folder], scans it and answers the first cartridge's id. */
    public String addAndScan(File folder) throws Exception {
        bridge.add_folder(folder.getAbsolutePath());
        bridge.start_scan("", false);
        await("scan", () -> !new JSONObject(bridge.scan_state()).getBoolean("active"));
        // The UI reads the boot snapshot after a scan; it refreshes which files are reachable.
        bridge.boot_snapshot();
        JSONArray carts = new JSONObject(bridge.cartridges()).getJSONArray("cartridges");
        return carts.length() == 0 ? null : carts.getJSONObject(0).getString("rom_file_id");
    }

    /** The activity the plug-in started for a result, as Android would take it. */
    public ShadowActivity.IntentForResult started() {
        return shadowOf(launcher.get()).getNextStartedActivityForResult();
    }

    /** Hands a finished activity's result back to the launcher. */
    public void returnResult(Intent sent, int code, Intent data) {
        shadowOf(launcher.get()).receiveResult(sent, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small GBA image: a valid header with [code] as its game code, padded to 4 KB. */
    public static File rom(File folder, String name, String code) throws IOException {
        byte[] bytes = new byte[4096];
        byte[] title = "TESTGAME".getBytes("US-ASCII");
        System.arraycopy(title, 0, bytes, 0xA0, title.length);
        System.arraycopy(code.getBytes("US-ASCII"), 0, bytes, 0xAC, 4);
        bytes[0xB0] = '0';
        bytes[0xB1] = '1';
        bytes[0xB2] = (byte) 0x96;
        int sum = 0;
        for (int i = 0xA0; i < 0xBD; i++) sum -= bytes[i];
        bytes[0xBD] = (byte) (sum - 0x19);
        for (int i = 0xC0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public interface ThrowingCondition {
        boolean holds() throws Exception;
    }
}
