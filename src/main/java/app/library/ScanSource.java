package app.library;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.functions.Function2;

import org.json.JSONException;

/**
 * Loads one release asset into a file with a progress task and a callback, and summary returns the
 * manifest state.
 */
public interface ScanSource {
    HoldCodec load(ReleaseAsset asset, File file, TransferTask options, Function2<? super Long, ? super Long, kotlin.Unit> callback) throws IOException, NoSuchAlgorithmException, JSONException;

    ManifestState summary();
}
