/*
 * Finishes a game launch off the UI thread. It waits for the prepared BuiltinLaunch, attaches an
 * optional splash path, and asks the plugin's session tokens to start it with the settings store.
 * If the launch is accepted, it is handed to a LaunchActivityTask on the activity's UI thread.
 * Every other outcome, including any exception, goes to reportLaunchFailure with the label and
 * flag.
 */
package app.bridge;

import android.app.Activity;

import com.rallezo.bridge.BridgePlugin;

import java.util.concurrent.CompletableFuture;

import kotlin.text.StringsKt;

import app.library.Builtin;
import app.library.BuiltinLaunch;
import app.library.FailReason;
import app.library.LaunchOutcome;
import app.library.ParseFailure;

public final class LaunchTask implements Runnable {
    public final CompletableFuture future;
    public final String path;
    public final BridgePlugin plugin;
    public final String label;
    public final boolean flag;
    public final Activity activity;
    public final long startNs;
    public final long timeoutNs;

    public LaunchTask(CompletableFuture completableFuture, String libRef, BridgePlugin outer, String str, boolean flag, Activity activity, long startTime, long floorNs) {
        this.future = completableFuture;
        this.path = libRef;
        this.plugin = outer;
        this.label = str;
        this.flag = flag;
        this.activity = activity;
        this.startNs = startTime;
        this.timeoutNs = floorNs;
    }

    @Override
    public final void run() {
        CompletableFuture completableFuture = this.future;
        String str = this.path;
        BridgePlugin bridgePlugin = this.plugin;
        String str2 = this.label;
        boolean z = this.flag;
        Activity activity = this.activity;
        long j = this.startNs;
        long j2 = this.timeoutNs;
        try {
            // get() blocks this thread until the future completes, and a failure lands in the
            // catch below. The path is passed only when it is not blank; otherwise null is passed.
            BuiltinLaunch launch = AppHelpers.withSplashPath((BuiltinLaunch) completableFuture.get(), (String) (StringsKt.isBlank(str) ? null : str));
            LaunchOutcome outcome = bridgePlugin.sessionTokens.startService(launch, bridgePlugin.settingsStore);
            Object payload = outcome.getPayload();
            // A payload of any type other than Builtin is treated as absent.
            if (!(payload instanceof Builtin)) {
                payload = null;
            }
            Builtin builtin = (Builtin) payload;
            BuiltinLaunch builtinLaunch = builtin != null ? builtin.getLaunch() : null;
            // Both conditions must hold: an accepted outcome whose payload has no launch is still
            // reported as a failure.
            if (outcome.getAccepted() && builtinLaunch != null) {
                // startNs and timeoutNs pass unchanged to the UI-thread task.
                activity.runOnUiThread(new LaunchActivityTask(bridgePlugin, builtinLaunch, str2, z, activity, j, j2));
                return;
            }
            FailReason reason = outcome.getReason();
            String message;
            // When the outcome carries a reason, the enum constant's name becomes the failure
            // message; when it carries none, a fixed fallback message is used.
            if (reason == null || (message = reason.name()) == null) {
                message = "启动不了";
            }
            bridgePlugin.reportLaunchFailure(str2, z, new ParseFailure(message));
        } catch (Exception e) {
            // Failures from get(), from withSplashPath or from startService all end up here as the
            // same report.
            bridgePlugin.reportLaunchFailure(str2, z, e);
        }
    }
}
