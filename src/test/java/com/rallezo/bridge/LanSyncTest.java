package com.rallezo.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import app.lorbetix.SaveSlot;
import com.rallezo.emu.EmuActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * LAN sync between this test's app and a peer: a second run of the program's start (the host console in
 * its own JVM, with its own app data), driven line by line on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSyncTest {
    private static final File ROMS = new File("examples/host/roms");
    private LauncherHost host;
    private Process peer;
    private Writer peerIn;
    private final List<String> peerOut = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new LauncherHost();
        host.launcher.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host.addAndScan(ROMS);
        peer = new ProcessBuilder("java", "-Drobolectric.usePreinstrumentedJars=false",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "com.rallezo.host.HostConsole")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        peerIn = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (peerOut) {
                        peerOut.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the peer ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        peer("Bridge.add_folder " + ROMS.getPath(), "Bridge.add_folder =");
        peer("Bridge.start_scan \"\" false", "Bridge.start_scan =");
        peer("wait 2000", "> wait 2000");
        peer("Bridge.boot_snapshot", "Bridge.boot_snapshot =");
    }

    @After
    public void stop() {
        peer.destroyForcibly();
    }

    /** Sends [line] to the peer console and waits until it prints a line holding [answer] after it. */
    private String peer(String line, String answer) throws Exception {
        int from;
        synchronized (peerOut) {
            from = peerOut.size();
        }
        peerIn.write(line + "\n");
        peerIn.flush();
        return awaitPeer(from, answer);
    }

    private String awaitPeer(int from, String answer) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            synchronized (peerOut) {
                for (int i = from; i < peerOut.size(); i++) if (peerOut.get(i).contains(answer)) return peerOut.get(i);
            }
            host.await("peer", () -> true);
            Thread.sleep(50);
        }
        fail("peer did not print " + answer + ": " + peerOut);
        return null;
    }

    private boolean peerPrinted(String text) {
        return peerPrinted(0, text);
    }

    private boolean peerPrinted(int from, String text) {
        synchronized (peerOut) {
            return peerOut.subList(from, peerOut.size()).stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Opens the peer's sync page and connects to its listener. */
    private void connect() throws Exception {
        dial();
        awaitPhase("PAIRING");
    }

    private void dial() throws Exception {
        int from;
        synchronized (peerOut) {
            from = peerOut.size();
        }
        // The page's state signal prints once the peer console runs a line after the listener is up.
        peer("Bridge.lan_open", "Bridge.lan_open =");
        for (int i = 0; i < 50 && !peerPrinted(from, "\"port\""); i++) peer("wait 200", "> wait 200");
        Matcher at = Pattern.compile("\"address\":\"([^\"]+)\",\"port\":(\\d+)").matcher(awaitPeer(from, "\"port\""));
        assertTrue(at.find());
        host.bridge.lan_open();
        host.bridge.lan_connect(at.group(1), Integer.parseInt(at.group(2)));
    }

    private String awaitPeerPhase(String phase) throws Exception {
        return awaitPeerState(state -> state.contains("\"phase\":\"" + phase + "\""));
    }

    /** The peer's lan_state, asked again (up to 50 times) until [done] holds for it. */
    private String awaitPeerState(Predicate<String> done) throws Exception {
        String peerState = peer("Bridge.lan_state", "Bridge.lan_state =");
        for (int i = 0; i < 50 && !done.test(peerState); i++) peerState = peer("Bridge.lan_state", "Bridge.lan_state =");
        return peerState;
    }

    private JSONObject state() throws Exception {
        return new JSONObject(host.bridge.lan_state());
    }

    private void awaitPhase(String phase) throws Exception {
        try {
            host.await(phase, () -> state().optString("phase").equals(phase));
        } catch (AssertionError e) {
            synchronized (peerOut) {
                throw new AssertionError(phase + " " + state() + " peer " + peerOut.subList(Math.max(0, peerOut.size() - 6), peerOut.size()), e);
            }
        }
    }

    @Test
    public void pairsAndTransfersPlayHistoryAndSaves() throws Exception {
        // This side saves slot 1 in a game; the peer saves slot 1 through its saves screen (Saves >
        // Slot 1 > Save) and leaves through the in-game menu, so the saves and play history differ.
        assertEquals("", host.bridge.play("1"));
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        host.await("play intent", () -> (sent[0] = host.started()) != null);
        ActivityController<EmuActivity> game = Robolectric.buildActivity(EmuActivity.class, sent[0].intent).setup();
        EmuActivity emu = game.get();
        host.await("frames", () -> emu.preparedFrame() != null);
        boolean[] saved = new boolean[1];
        emu.saveSlot(SaveSlot.SLOT1, ok -> {
            saved[0] = ok;
            return null;
        });
        host.await("slot saved", () -> saved[0]);
        emu.confirmExit();
        host.await("finished", emu::isFinishing);
        host.returnResult(sent[0].intent, shadowOf(emu).getResultCode(), shadowOf(emu).getResultIntent());
        game.pause().stop().destroy();
        host.await("play recorded", () -> host.signal("play_finished") != null
                && new JSONObject(host.bridge.cartridges()).getJSONArray("cartridges").getJSONObject(0).getLong("play_time_ms") > 0);
        peer("Bridge.play 1", "started com.rallezo.emu.EmuActivity");
        peer("wait 1000", "> wait 1000");
        peer("back", "key ");
        for (String key : new String[] {"DPAD_DOWN", "BUTTON_A", "DPAD_DOWN", "BUTTON_A", "BUTTON_A", "BUTTON_B", "BUTTON_B"}) {
            peer("key " + key, "key ");
        }
        for (int i = 0; i < 5; i++) peer("key DPAD_DOWN", "key ");
        peer("key BUTTON_A", "key ");
        peer("key DPAD_RIGHT", "key ");
        peer("key BUTTON_A", "finished with result");
        connect();
        String code = state().getString("pairingCode");
        // The peer confirms once its console has run its session's PAIRING signal (a confirm before it is lost).
        for (int i = 0; i < 50 && !peerPrinted(code); i++) peer("wait 200", "> wait 200");
        peer("Bridge.lan_confirm_pairing", "Bridge.lan_confirm_pairing =");
        host.bridge.lan_confirm_pairing();
        awaitPhase("REVIEW");
        String peerId = state().getString("peer");
        assertEquals(peerId, new JSONArray(host.bridge.lan_pairings()).getJSONObject(0).getString(""));
        // Both hold a differing slot 1 (and in-game save): the peer's copies are chosen.
        JSONArray units = state().getJSONArray("units");
        List<String> conflicts = new ArrayList<>();
        for (int i = 0; i < units.length(); i++) {
            if (units.getJSONObject(i).getString("action").equals("CONFLICT")) conflicts.add(units.getJSONObject(i).getString("id"));
        }
        assertTrue(conflicts.toString(), conflicts.stream().anyMatch(id -> id.endsWith(":SLOT1")));
        for (String unit : conflicts) host.bridge.lan_choose(unit, peerId);
        host.bridge.lan_confirm_plan();
        // The peer locks its plan once the choices reached it (a plan with open conflicts is not locked).
        awaitPeerState(state -> !state.contains("\"action\":\"CONFLICT\",\"selected\":null"));
        peer("Bridge.lan_confirm_plan", "Bridge.lan_confirm_plan =");
        awaitPhase("COMPLETE");
        assertTrue(host.signal("lan_sync_changed {\"phase\":\"TRANSFERRING\"") != null);
        // The answering peer ends COMPLETE too, having committed what this side sent.
        String peerState = awaitPeerPhase("COMPLETE");
        assertTrue(peerState, peerState.contains("\"phase\":\"COMPLETE\""));
        JSONObject cart = new JSONObject(host.bridge.cartridges()).getJSONArray("cartridges").getJSONObject(0);
        assertTrue(cart.toString(), cart.getLong("play_time_ms") > 0);
        // The peer's slot file now stands in this side's save folder (the same place under each run's root).
        String saveDir = sent[0].intent.getStringExtra("save_dir");
        String root = new File(host.launcher.get().getApplicationInfo().dataDir).getParent();
        Matcher peerData = Pattern.compile("\"shot_path\":\"([^\"]*?)/[^/]*-dataDir/")
                .matcher(peer("Bridge.save_page 1", "Bridge.save_page =").replace("\\/", "/"));
        assertTrue(peerData.find());
        File mine = new File(saveDir).listFiles((d, n) -> n.endsWith(".slot1"))[0];
        File theirs = new File(peerData.group(1) + saveDir.substring(root.length()), mine.getName());
        assertTrue(Arrays.equals(Files.readAllBytes(theirs.toPath()), Files.readAllBytes(mine.toPath())));
        // Syncing again with the remembered peer asks no code; both now hold the same history, so it ends COMPLETE.
        host.bridge.lan_end();
        peer("Bridge.lan_end", "Bridge.lan_end =");
        dial();
        awaitPhase("REVIEW");
        units = state().getJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            if (units.getJSONObject(i).getString("id").startsWith("history:")) assertEquals("SAME", units.getJSONObject(i).getString("action"));
        }
        awaitPeerPhase("REVIEW");
        host.bridge.lan_confirm_plan();
        peer("Bridge.lan_confirm_plan", "Bridge.lan_confirm_plan =");
        awaitPhase("COMPLETE");
        host.bridge.lan_end();
        host.bridge.lan_open();
        host.bridge.lan_forget(peerId);
        assertEquals("[]", host.bridge.lan_pairings());
    }

    @Test
    public void wrongCodeALeavingPeerAndALostPeerEndTheSession() throws Exception {
        // A wrong pairing code (lan_debug_mismatch confirms one on purpose) is refused.
        host.bridge.lan_open();
        host.bridge.lan_debug_mismatch();
        connect();
        String asked = peer("Bridge.lan_confirm_pairing", "Bridge.lan_confirm_pairing =");
        host.bridge.lan_confirm_pairing();
        awaitPeer(peerOut.indexOf(asked), "\"reason\":\"pairing_mismatch\"");
        assertEquals("[]", host.bridge.lan_pairings());
        host.bridge.lan_end();
        peer("Bridge.lan_end", "Bridge.lan_end =");

        // The peer leaves instead of confirming the code.
        connect();
        peer("Bridge.lan_end", "Bridge.lan_end =");
        awaitPhase("PEER_ENDED");
        host.bridge.lan_end();

        // The peer's process ends while this side waits for it to confirm the plan.
        connect();
        peer("Bridge.lan_confirm_pairing", "Bridge.lan_confirm_pairing =");
        host.bridge.lan_confirm_pairing();
        awaitPhase("REVIEW");
        host.bridge.lan_confirm_plan();
        peer.destroyForcibly().waitFor();
        awaitPhase("FAILED");
        assertEquals("network", state().getString("reason"));
    }
}
