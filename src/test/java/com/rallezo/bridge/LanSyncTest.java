package com.rallezo.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Opens the peer's sync page and connects to its listener. */
    private void connect() throws Exception {
        Matcher at = Pattern.compile("\"address\":\"([^\"]+)\",\"port\":(\\d+)")
                .matcher(peer("Bridge.lan_open", "\"port\""));
        assertTrue(at.find());
        host.bridge.lan_open();
        host.bridge.lan_connect(at.group(1), Integer.parseInt(at.group(2)));
        awaitPhase("PAIRING");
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
    public void pairsAndTransfersThePlayHistory() throws Exception {
        // The peer plays the ROM and leaves through the in-game menu, so its play history differs.
        peer("Bridge.play 1", "started com.rallezo.emu.EmuActivity");
        peer("wait 1000", "> wait 1000");
        peer("back", "key ");
        for (int i = 0; i < 6; i++) peer("key DPAD_DOWN", "key ");
        peer("key BUTTON_A", "key ");
        peer("key DPAD_RIGHT", "key ");
        peer("key BUTTON_A", "finished with result");
        connect();
        String code = state().getString("pairingCode");
        peer("Bridge.lan_confirm_pairing", "\"pairingCode\":\"" + code + "\"");
        host.bridge.lan_confirm_pairing();
        awaitPhase("REVIEW");
        String peerId = state().getString("peer");
        assertEquals(peerId, new JSONArray(host.bridge.lan_pairings()).getJSONObject(0).getString(""));
        host.bridge.lan_confirm_plan();
        peer("Bridge.lan_confirm_plan", "Bridge.lan_confirm_plan =");
        awaitPhase("COMPLETE");
        assertTrue(host.signal("lan_sync_changed {\"phase\":\"TRANSFERRING\"") != null);
        JSONObject cart = new JSONObject(host.bridge.cartridges()).getJSONArray("cartridges").getJSONObject(0);
        assertTrue(cart.toString(), cart.getLong("play_time_ms") > 0);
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
