/*
 * Exercises the Bridge plug-in's jobs as the Godot UI calls them, on a LauncherHost that runs the
 * launcher and exposes the loaded plug-in, the emitted signals and the activities it started. Most
 * jobs return JSON text, which the tests parse. Work that runs in the background is awaited with
 * host.await, which polls until a signal appears or a status changes. Each test gets a fresh host
 * and an empty roms folder. LauncherHost.rom writes a ROM file there, and addAndScan adds and
 * scans a folder and returns a ROM id string, "1" for the first ROM.
 */
package com.rallezo.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import com.rallezo.emu.EmuActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Bridge plug-in's jobs as the Godot UI calls them, on the plug-in the launcher loaded. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * TemporaryFolder removes the roms folder after each test, so scans never see files left by an
     * earlier test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private LauncherHost host;
    private BridgePlugin bridge;
    private File roms;

    @Before
    public void start() throws Exception {
        host = new LauncherHost();
        // The tests call the plug-in instance the launcher itself loaded, so its signals go
        // through the host.
        bridge = host.bridge;
        roms = temp.newFolder("roms");
    }

    @Test
    public void databaseIsOpenAndRebuilds() throws Exception {
        JSONObject status = new JSONObject(bridge.database_status());
        assertTrue(status.getBoolean("ok"));
        // A working database has displaced no earlier databases.
        assertEquals(0, new JSONArray(bridge.displaced_databases()).length());
        // The rebuild runs in the background; the call only reports that it is pending.
        assertTrue(new JSONObject(bridge.database_rebuild()).getBoolean("pending"));
        // The rebuild counts as done only when the change signal has been emitted and the status
        // reads ok again.
        host.await("rebuilt", () -> host.signal("database_changed") != null
            && new JSONObject(bridge.database_status()).getBoolean("ok"));
        // The library opens again over the rebuilt database.
        host.await("reopened", () -> new JSONObject(bridge.status()).getBoolean("ready"));
        // Folders scan again on it.
        LauncherHost.rom(roms, "a.gba", "BTSE");
        // A folder added and scanned on the rebuilt database yields a first ROM with id 1.
        assertEquals("1", host.addAndScan(roms));
    }

    @Test
    public void aFailedRematchIsADatabaseProblemThatRetries() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        host.addAndScan(roms);
        android.database.sqlite.SQLiteDatabase db = bridge.library.storage.getDatabase();
        // An outdated normalization_version gives the rematch work to do, and the renamed
        // seen_filename table makes that work fail while it reads the database.
        db.execSQL("UPDATE library_state SET normalization_version = 'old' WHERE id = 1");
        db.execSQL("ALTER TABLE seen_filename RENAME TO seen_gone");
        bridge.start_rematch();
        // Waits for both the done signal and the end of the active flag, so the status read next
        // is final.
        host.await("rematch", () -> host.signal("rematch_done") != null && !bridge.rematch_active());
        // The failed rematch shows up as a database problem with reason unreadable, and the boot
        // snapshot reports the database as not ok.
        assertEquals("unreadable", new JSONObject(bridge.database_status()).getString("reason"));
        assertFalse(new JSONObject(bridge.boot_snapshot()).getBoolean("db_ok"));
        // A retry rematches the mended library.
        db.execSQL("ALTER TABLE seen_gone RENAME TO seen_filename");
        assertTrue(new JSONObject(bridge.database_retry()).getBoolean("pending"));
        host.await("retried", () -> new JSONObject(bridge.database_status()).getBoolean("ok"));
    }

    @Test
    public void folderIsAddedScannedAndListed() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        // A zip that holds only a text entry gives the scan a problem file of kind no_rom.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(roms, "notes.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
            zip.write('x');
        }
        // A folder that does not exist is refused as unreadable.
        assertEquals("{\"ok\":false,\"code\":\"unreadable\"}", bridge.add_folder(new File(roms, "none").getPath()));
        assertEquals("1", host.addAndScan(roms));
        // A zip without a ROM is listed among the scan's problem files.
        assertTrue(bridge.scan_results(), bridge.scan_results().contains("\"file_name\":\"notes.zip\",\"folder\":\"roms\",\"detail\":\"no_rom\""));
        // Adding the already-added folder again is refused as a duplicate and leaves one folder
        // listed.
        assertEquals("{\"ok\":false,\"code\":\"duplicate\"}", bridge.add_folder(roms.getAbsolutePath()));
        JSONArray folders = new JSONObject(bridge.folders()).getJSONArray("folders");
        assertEquals(1, folders.length());
        assertTrue(bridge.rom_folder_authorized());
        assertNotNull(host.signal("scan_changed"));
        assertNotNull(host.signal("folders_changed"));
    }

    @Test
    public void showcaseKeepsTheLastTabAndTogglesAFavourite() throws Exception {
        // The last tab reads all until one is set, and then it keeps the set value.
        assertEquals("all", bridge.last_tab());
        bridge.set_last_tab("favorites");
        assertEquals("favorites", bridge.last_tab());
        // An unknown id cannot be made a favourite, and looking it up gives an empty object.
        assertFalse(bridge.toggle_favorite("999999"));
        assertEquals("{}", bridge.cartridge("999999"));
        LauncherHost.rom(roms, "a.gba", "BTSE");
        // Showcase ids are the scan's ROM id with a rom: prefix.
        String cartridge = "rom:" + host.addAndScan(roms);
        assertEquals(1, new JSONObject(bridge.scanning()).getInt("listed"));
        String ids = "[\"" + cartridge + "\"]";
        // The favourite flag reads false in the all listing until the toggle sets it.
        assertFalse(new JSONArray(bridge.showcase_cartridges("all", "", "", "", "en")).getJSONObject(0).getBoolean("favorite"));
        // toggle_favorite returns the new state: true on the first call, false on the second.
        assertTrue(bridge.toggle_favorite(cartridge));
        assertTrue(new JSONArray(bridge.showcase_media(ids)).getJSONObject(0).getBoolean("favorite"));
        assertFalse(bridge.toggle_favorite(cartridge));
    }

    @Test
    public void detailListsTheSettingItems() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        JSONArray items = new JSONArray(bridge.detail_setting_items(id));
        // The first setting item is picture, with an empty override because nothing has been set
        // for this game.
        assertEquals("picture", items.getJSONObject(0).getString("key"));
        assertEquals("", items.getJSONObject(0).getString("override"));
        // The game's own button mapping keeps a binding set on the detail page.
        bridge.detail_set_keymap_binding("rom:" + id, "a", "gba_b");
        JSONObject keymap = new JSONObject(bridge.detail_keymap("rom:" + id));
        assertFalse(keymap.getBoolean("follow"));
        assertEquals("gba_b", keymap.getJSONObject("bindings").getString("a"));
    }

    @Test
    public void playStartsTheGameAndItsResultComesBack() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        // An empty reply means the game start was accepted; the launch itself happens
        // asynchronously.
        assertEquals("", bridge.play(id));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the launch it saw for the checks below.
        host.await("game started", () -> (started[0] = host.started()) != null);
        assertEquals(5262595, started[0].requestCode);
        assertEquals("com.rallezo.emu.EmuActivity", started[0].intent.getComponent().getClassName());
        assertTrue(started[0].intent.getData().getPath().endsWith("/a.gba"));
        // The result returns the launch intent's session_id, and exit_reason user is reported back
        // as outcome user_exit.
        Intent result = new Intent().putExtra("session_id", started[0].intent.getStringExtra("session_id"))
            .putExtra("exit_reason", "user").putExtra("play_time_ms", 1000L);
        host.returnResult(started[0].intent, Activity.RESULT_OK, result);
        host.await("play_finished", () -> host.signal("play_finished") != null);
        assertTrue(host.signal("play_finished").contains("\"outcome\":\"user_exit\""));
        // After one finished play, the game shows in the recent listing.
        assertEquals(1, new JSONArray(bridge.showcase_cartridges("recent", "", "", "", "en")).length());
        JSONObject last = new JSONObject(bridge.continue_last());
        assertTrue(last.getLong("last_played") > 0);
        // continue_last reports the same last_played time at the top level as for its first ROM.
        assertEquals(last.getLong("last_played"), last.getJSONArray("roms").getJSONObject(0).getLong("last_played"));
    }

    /** A game starts with the library's custom cheats beside its cheat list: group, then name, as the game reads them. */
    @Test
    public void playHandsTheCustomCheatsToTheGame() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        ((app.library.LibrarySession) bridge.library).storage.getDatabase().execSQL("INSERT INTO custom_cheat (cheat_id, "
            + "rom_file_id, group_name, description, original_text, sort_order, enabled, modified_at) VALUES ('c1', ?, "
            + "'Money', 'Max gold', '82000000 0063', 1, 1, 0)", new Object[] {id});
        // Cheats are stored straight into custom_cheat first, so the launch has a custom cheat to
        // hand on.
        assertEquals("", bridge.play(id));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        host.await("game started", () -> (started[0] = host.started()) != null);
        // The cheat list names the custom cheat by its id with a u/ prefix, followed by 1 and its
        // group.
        String list = new String(Files.readAllBytes(Paths.get(started[0].intent.getStringExtra("cheats_path"))));
        assertTrue(list.contains("u/c1\t1\tMoney\t"));
        String custom = new String(Files.readAllBytes(Paths.get(started[0].intent.getStringExtra("custom_cheats_path"))));
        // The custom cheat file's line also carries the description and the code text after the
        // group.
        assertTrue(custom.contains("u/c1\t1\t1\tMoney\tMax gold\t82000000 0063\t"));
    }

    @Test
    public void playRefusesAnUnknownCartridgeAndAMissingRom() throws Exception {
        // An unknown id is refused at once with a non-empty message.
        assertEquals("没有这张卡带", bridge.play("x"));
        File rom = LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        // The ROM is deleted after the scan, so the library still lists it.
        assertTrue(rom.delete());
        // play still accepts the game; the missing file only shows once the game activity tries to
        // load it.
        assertEquals("", bridge.play(id));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        host.await("game started", () -> (started[0] = host.started()) != null);
        // Running the game activity from the launch intent makes it finish with load_failed and
        // rom_unreadable.
        EmuActivity game = Robolectric.buildActivity(EmuActivity.class, started[0].intent).setup().get();
        host.await("load failure", game::isFinishing);
        Intent result = shadowOf(game).getResultIntent();
        assertEquals("load_failed", result.getStringExtra("exit_reason"));
        assertEquals("rom_unreadable", result.getStringExtra("exit_detail"));
        // The failed game's result is passed back to the launcher so that the play still ends with
        // play_finished.
        host.returnResult(started[0].intent, shadowOf(game).getResultCode(), result);
        host.await("play_finished", () -> host.signal("play_finished") != null);
    }

    @Test
    public void emulatorGlobalsAreStored() throws Exception {
        // fps reads off until it is set.
        assertEquals("off", new JSONObject(bridge.emulator_globals()).getString("fps"));
        bridge.set_emulator_global("fps", "on");
        assertEquals("on", new JSONObject(bridge.emulator_globals()).getString("fps"));
        // A value that is not one of the setting's choices leaves the stored one as it was.
        bridge.set_emulator_global("fps", "bogus");
        assertEquals("on", new JSONObject(bridge.emulator_globals()).getString("fps"));
    }

    @Test
    public void lanDebugGameTakesOnlyALocalRom() throws Exception {
        host.launcher.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Scans the example ROM folder in the working directory.
        host.addAndScan(new File("examples/host/roms"));
        bridge.lan_debug_game("25c2bbe615160c5be15c948de1c90f99ab435c43", 512);
        try {
            // The same identifier with size 512 is accepted but with 511 is refused, so the size
            // must match a local ROM.
            bridge.lan_debug_game("25c2bbe615160c5be15c948de1c90f99ab435c43", 511);
            fail("a size no local ROM has");
        } catch (IllegalArgumentException expected) {
            assertEquals("local ROM content is missing", expected.getMessage());
        }
    }

    @Test
    public void savesPageAndExportPreviewAnswer() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        String id = host.addAndScan(roms);
        // On a game never saved, the first slot is the quick slot and is empty.
        JSONObject quick = new JSONObject(bridge.save_page(id)).getJSONArray("slots").getJSONObject(0);
        assertEquals("quick", quick.getString("id"));
        assertTrue(quick.getBoolean("empty"));
        // With nothing played, the export preview counts no entries.
        assertEquals(0, new JSONObject(bridge.export_preview()).getInt("count"));
    }

    @Test
    public void noPendingIdentificationsForAnUnknownRom() throws Exception {
        LauncherHost.rom(roms, "a.gba", "BTSE");
        host.addAndScan(roms);
        // A ROM that is not identified leaves nothing pending, and accepting id 1 does not report
        // ok.
        assertEquals(0, bridge.pending_count());
        assertEquals(0, new JSONArray(bridge.pending_entries()).length());
        assertFalse(new JSONObject(bridge.accept_pending("1")).optBoolean("ok"));
    }

    @Test
    public void devicePreferencesAreKept() throws Exception {
        // UI sound is on until it is turned off, and then it stays off.
        assertTrue(bridge.ui_sound());
        bridge.set_ui_sound(false);
        assertFalse(bridge.ui_sound());
        assertTrue(new JSONObject(bridge.device_battery()).has("level"));
        long first = bridge.monotonic_ns();
        // Successive monotonic readings never go backwards.
        assertTrue(bridge.monotonic_ns() >= first);
    }

    @Test
    public void theScreenStaysOnWhileAnExportRunsAndMaySleepAfter() throws Exception {
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        Activity launcher = host.launcher.get();
        // The status refresher already ran once at resume; each later change must reach the window too.
        bridge.unmatched_roms("start");
        assertTrue((launcher.getWindow().getAttributes().flags & keepOn) != 0);
        host.await("screen may sleep", () -> (launcher.getWindow().getAttributes().flags & keepOn) == 0);
    }

    @Test
    public void serversReportIdleAndAnUnreachableUpdateFeedFails() throws Exception {
        // With nothing started, the media pack is absent, LAN sync is IDLE and the updater is
        // idle.
        assertEquals("absent", new JSONObject(bridge.media_pack_status()).getString("state"));
        assertEquals("IDLE", new JSONObject(bridge.lan_state()).getString("phase"));
        assertEquals("idle", new JSONObject(bridge.app_update_status()).getString("state"));
        int port;
        // Binding and then closing a socket yields a local port with nothing listening.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Points the update feed at that dead port, so the check cannot connect.
        bridge.apply_update_debug_args("[\"--updates=http://localhost:" + port + "\"]");
        bridge.check_app_update();
        host.await("update check", () -> host.signal("app_update_changed") != null);
        JSONObject status = new JSONObject(bridge.app_update_status());
        // The failed connection leaves the updater failed, with reason check.
        assertEquals("failed", status.getString("state"));
        assertEquals("check", status.getString("reason"));
    }
}
