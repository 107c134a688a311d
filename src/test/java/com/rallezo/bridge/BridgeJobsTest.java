package com.rallezo.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Bridge plug-in's jobs as the Godot UI calls them, on the plug-in the launcher loaded. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private LauncherHost host;
    private BridgePlugin bridge;
    private File roms;

    @Before
    public void start() throws Exception {
        host = new LauncherHost();
        bridge = host.bridge;
        roms = temp.newFolder("roms");
    }

    @Test
    public void databaseIsOpenAndRebuilds() throws Exception {
        JSONObject status = new JSONObject(bridge.database_status());
        assertTrue(status.getBoolean("ok"));
        assertEquals(0, new JSONArray(bridge.displaced_databases()).length());
        bridge.database_rebuild();
        host.await("rebuilt", () -> new JSONObject(bridge.database_status()).getBoolean("ok"));
    }

    @Test
    public void folderIsAddedScannedAndListed() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        assertEquals("{\"ok\":false,\"code\":\"unreadable\"}", bridge.add_folder(""));
        String id = host.addAndScan(roms);
        assertNotNull(id);
        assertEquals("{\"ok\":false,\"code\":\"duplicate\"}", bridge.add_folder(roms.getAbsolutePath()));
        JSONArray folders = new JSONObject(bridge.folders()).getJSONArray("folders");
        assertEquals(1, folders.length());
        assertTrue(bridge.rom_folder_authorized());
        assertNotNull(host.signal("scan_changed"));
        assertNotNull(host.signal("folders_changed"));
    }

    @Test
    public void showcaseKeepsFavoritesAndTheLastTab() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        assertTrue(bridge.toggle_favorite(id));
        assertFalse(bridge.toggle_favorite(id));
        assertFalse(bridge.toggle_favorite("999999"));
        bridge.set_last_tab("favorites");
        assertEquals("favorites", bridge.last_tab());
        assertTrue(new JSONObject(bridge.cartridge(id)).length() > 0);
        assertEquals("{}", bridge.cartridge("999999"));
    }

    @Test
    public void detailListsTheRomFiles() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        assertTrue(bridge.detail_rom_files(id).contains("a.gba"));
        bridge.detail_set_setting_override(id, "fps", "on");
        assertEquals(1, bridge.override_count("fps"));
        bridge.detail_clear_setting_override(id, "fps");
        assertEquals(0, bridge.override_count("fps"));
    }

    @Test
    public void playStartsTheGameAndItsResultComesBack() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        assertEquals("", bridge.play(id));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        host.await("game started", () -> (started[0] = host.started()) != null);
        assertEquals(5262595, started[0].requestCode);
        assertEquals("com.rallezo.emu.EmuActivity", started[0].intent.getComponent().getClassName());
        Intent result = new Intent().putExtra("session_id", started[0].intent.getStringExtra("session_id"))
            .putExtra("exit_reason", "user").putExtra("play_time_ms", 1000L);
        host.returnResult(started[0].intent, Activity.RESULT_OK, result);
        host.await("play_finished", () -> host.signal("play_finished") != null);
    }

    @Test
    public void playRefusesAnUnknownCartridgeAndAMissingRom() throws Exception {
        assertNotEquals("", bridge.play("x"));
        File rom = LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        assertTrue(rom.delete());
        assertEquals("", bridge.play(id));
        host.await("load failure", () -> host.signal("play_finished") != null);
        assertTrue(host.signal("play_finished"), host.signal("play_finished").contains("加载失败"));
    }

    @Test
    public void emulatorGlobalsAreStored() throws Exception {
        assertEquals("off", new JSONObject(bridge.emulator_globals()).getString("fps"));
        bridge.set_emulator_global("fps", "on");
        assertEquals("on", new JSONObject(bridge.emulator_globals()).getString("fps"));
    }

    @Test
    public void savesPageAndExportPreviewAnswer() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        assertNotNull(new JSONObject(bridge.save_page(id)));
        assertNotNull(new JSONObject(bridge.export_preview()));
    }

    @Test
    public void noPendingIdentificationsForAnUnknownRom() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        host.addAndScan(roms);
        assertEquals(0, bridge.pending_count());
        assertEquals(0, new JSONArray(bridge.pending_entries()).length());
        assertFalse(new JSONObject(bridge.accept_pending("1")).optBoolean("ok"));
    }

    @Test
    public void devicePreferencesAreKept() throws Exception {
        assertTrue(bridge.ui_sound());
        bridge.set_ui_sound(false);
        assertFalse(bridge.ui_sound());
        bridge.set_ui_locale("en");
        assertEquals("en", bridge.ui_locale());
        assertTrue(new JSONObject(bridge.device_battery()).has("level"));
        long first = bridge.monotonic_ns();
        assertTrue(bridge.monotonic_ns() >= first);
    }

    @Test
    public void serversReportIdleAndAnUnreachableUpdateFeedFails() throws Exception {
        assertNotNull(new JSONObject(bridge.content_update_status()));
        assertNotNull(new JSONObject(bridge.media_pack_status()));
        assertNotNull(new JSONObject(bridge.lan_state()));
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        bridge.apply_update_debug_args("[\"--updates=http://localhost:" + port + "\"]");
        bridge.check_app_update();
        host.await("update check", () -> !new JSONObject(bridge.app_update_status()).optString("error").isEmpty());
    }
}
