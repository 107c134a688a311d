/*
 * Runs the app's cloud save sync against a WebDAV server that is started once per class as a node
 * process on loopback. The server keeps its files in a class-wide temporary folder, so tests can
 * read back what was uploaded. configure seals credentials into the preferences the WebDavClient
 * reads, await polls a condition while draining the main looper, and runJob drives the scheduled
 * SyncSavedUploadJob by hand. One test follows held progress through scheduling, upload, a later
 * revision and a refused overwrite; the other checks credential loading and the server's 401.
 */
package com.rallezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import app.bridge.SaveState;
import app.library.FileNames;
import app.library.LibraryDatabase;
import app.library.LibraryOpeningKt;
import app.library.RowMapper3;
import app.library.SaveSyncManager;
import app.library.SyncCodec;
import app.library.WebDavClient;
import com.rallezo.bridge.LauncherHost;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud save sync against the WebDAV stand-in (stubs/webdav) started on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Class-wide so that the server process, which starts before any test, keeps one directory for
     * the whole class; uploads are read straight from this folder.
     */
    @ClassRule public static TemporaryFolder store = new TemporaryFolder();
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private static java.lang.Process server;
    private static String address;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri provider = Uri.parse("content://" + context.getPackageName() + ".sync-saved");

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("node", "stubs/webdav/server.js", "0", "player", "secret",
                store.getRoot().getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line; a null line means the process ended
        // without starting.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("webdav stand-in did not start (npm ci --prefix stubs/webdav)", line);
        address = "http://127.0.0.1:" + line.split(" ")[1] + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Stores the address and credentials as a configured device has them, sealed with the app's own key. */
    private void configure(String user, String password) throws Exception {
        // AES-GCM picks a fresh IV on init, so the IV is stored next to the ciphertext, both
        // Base64, in the same preferences file the client is built from.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, WebDavClient.keyStore.deviceKey());
        byte[] sealed = cipher.doFinal(new JSONObject().put("username", user).put("password", password)
                .toString().getBytes(StandardCharsets.UTF_8));
        // commit() writes synchronously and returns false on failure, so the values are in place
        // before the client is asked for them.
        assertTrue(context.getSharedPreferences("device-webdav", Context.MODE_PRIVATE).edit()
                .putString("address", address)
                .putString("authentication", Base64.getEncoder().encodeToString(sealed))
                .putString("iv", Base64.getEncoder().encodeToString(cipher.getIV()))
                .commit());
    }

    /**
     * Polls every 20 ms for up to 20 seconds and idles the main looper on each round, so work the
     * app posts to the main thread can run and change the condition.
     */
    private static void await(String what, Condition done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs a pending job as the job scheduler would and waits until it reports itself finished. */
    private static void runJob(JobInfo info) throws Exception {
        // JobParameters has no public constructor, so it is built reflectively; the signature must
        // match the Android version Robolectric runs, and only the job id and extras come from the
        // pending JobInfo.
        JobParameters parameters = JobParameters.class.getConstructor(IBinder.class, String.class, int.class,
                PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class,
                boolean.class, Uri[].class, String[].class, Network.class)
                .newInstance(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false,
                        null, null, null);
        SyncSavedUploadJob job = Robolectric.buildService(SyncSavedUploadJob.class).create().get();
        // onStartJob returning true means the job keeps working after it returns; the wait ends
        // once it calls jobFinished, which the shadow records.
        assertTrue(job.onStartJob(parameters));
        await("upload job", () -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void heldProgressIsUploadedByTheJob() throws Exception {
        LauncherHost host = new LauncherHost();
        File rom = LauncherHost.rom(temp.newFolder("roms"), "sync.gba", "BSYE");
        assertNotNull(host.addAndScan(rom.getParentFile()));
        byte[] image = Files.readAllBytes(rom.toPath());
        configure("player", "secret");
        // The hex SHA-1 of the ROM image names the save directory and the uploaded file, and its
        // hashCode is the id the upload job is pending under.
        String sha1 = FileNames.toHex(MessageDigest.getInstance("SHA-1").digest(image));
        String device;
        try (LibraryDatabase db = new LibraryDatabase(LibraryOpeningKt.openLibraryDatabase(
                new File(context.getFilesDir(), "library/library.db"), 0))) {
            // The library's client id is this device's key in the revision counters checked below.
            device = db.getLibraryDao().loadLibrarySnapshot().getClient();
        }
        // The progress a finished play session left, held for upload as the provider's restore holds it
        // (a real session's notice is refused: the session file's magic is a hidden string, see README).
        SaveState progress = new SaveState();
        progress.first = new byte[8192];
        File saves = new File(context.getExternalFilesDir(null), "saves");
        new SaveSyncManager(saves, device, new RowMapper3(9)).saveProgress(sha1, image.length, progress);
        // The Bridge plug-in schedules the upload of every save that still holds progress when the app comes back.
        host.launcher.pause().resume();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        await("upload scheduled", () -> scheduler.getPendingJob(sha1.hashCode()) != null);
        JobInfo info = scheduler.getPendingJob(sha1.hashCode());
        // The upload is allowed to run on any network type.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, info.getNetworkType());
        runJob(info);
        // The server stores the document as the SHA-1 followed by -progress.json in its root
        // folder.
        File uploaded = new File(store.getRoot(), sha1 + "-progress.json");
        assertEquals(sha1, SyncCodec.INSTANCE.parseSaveDocument(
                Files.readAllBytes(uploaded.toPath())).getSaveBasename());
        // The upload is acknowledged: the hold is gone.
        assertFalse(new File(saves, sha1 + "/sync-saved-progress.json.hold").exists());
        // A later revision goes up over the version the server holds, written only over that version;
        // "recheck" schedules its upload.
        byte[] later = new byte[8192];
        // Changing one byte makes the progress differ from what was uploaded, so saving it writes
        // a new hold.
        later[0] = 1;
        progress.first = later;
        new SaveSyncManager(saves, device, new RowMapper3(9)).saveProgress(sha1, image.length, progress);
        assertTrue(context.getContentResolver().call(provider, "recheck", null, null).getBoolean("accepted"));
        await("second upload scheduled", () -> scheduler.getPendingJob(sha1.hashCode()) != null);
        runJob(scheduler.getPendingJob(sha1.hashCode()));
        assertFalse(new File(saves, sha1 + "/sync-saved-progress.json.hold").exists());
        // Two acknowledged uploads from this device leave its counter at 2.
        assertEquals(Long.valueOf(2), SyncCodec.INSTANCE.parseSaveDocument(Files.readAllBytes(uploaded.toPath()))
                .getSnapshot().getValue().getRevision().getCounters().get(device));
        // Another device's revision on the server that this hold does not supersede is not written over.
        byte[] theirs = new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8)
                .replace(device, "other-device").getBytes(StandardCharsets.UTF_8);
        Files.write(uploaded.toPath(), theirs);
        later[0] = 2;
        new SaveSyncManager(saves, device, new RowMapper3(9)).saveProgress(sha1, image.length, progress);
        // Scheduled directly here instead of through recheck.
        SyncSavedUploadJob.Companion.enqueue(context, sha1);
        runJob(scheduler.getPendingJob(sha1.hashCode()));
        // The server copy is unchanged byte for byte, and the hold remains for a later attempt.
        assertTrue(java.util.Arrays.equals(theirs, Files.readAllBytes(uploaded.toPath())));
        assertTrue(new File(saves, sha1 + "/sync-saved-progress.json.hold").exists());
    }

    @Test
    public void clientNeedsAnAddressAndCredentialsTheServerTakes() throws Exception {
        // This local name hides the class's store folder; here it is the client that reads the
        // device-webdav preferences.
        WebDavClient store = new WebDavClient(context.getSharedPreferences("device-webdav", Context.MODE_PRIVATE));
        // Nothing is configured yet, so no credentials load.
        assertNull(store.loadCredentials());
        configure("player", "wrong");
        try {
            store.loadCredentials().download("probe.json");
            fail("wrong credentials were taken");
        } catch (Exception refused) {
            // The server refuses the wrong password with HTTP 401, which surfaces as a
            // ServerErrorException whose message is http-401.
            assertTrue(refused instanceof app.library.ServerErrorException);
            assertEquals("http-401", refused.getMessage());
        }
        configure("player", "secret");
        // With the right password, downloading a file the server does not hold is not an error;
        // the result's getLast() is null.
        assertNull(store.loadCredentials().download("probe.json").getLast());
    }
}
