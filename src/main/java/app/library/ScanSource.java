package app.library;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.functions.Function2;

import org.json.JSONException;

/**
 * Processes one asset file with options and a callback, and get returns the status.
 */
public interface ScanSource {
    SyncCodec process(ReleaseAsset asset, File file, ScanOptions options, Function2 callback) throws IOException, NoSuchAlgorithmException, JSONException;

    SyncStatus2 get();
}
