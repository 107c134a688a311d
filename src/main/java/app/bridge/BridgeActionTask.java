/*
 * Runnable that performs one bridge-plugin action chosen by an integer kind: emitting Godot-facing
 * signals, unbinding the settle queue, or disabling the boot receiver component. Kind 4 does its
 * package-manager work and then posts kind 8 through runOnHostThread. Kind 8 lands in the default
 * branch, so the boot_launch_changed signal is sent from the host thread rather than from the
 * thread that changed the component. Kinds 2, 3 and 5 emit their signals with no arguments.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.rallezo.bridge.BootReceiver;
import com.rallezo.bridge.BridgePlugin;

import java.util.concurrent.ExecutorService;

/**
 * Kinds 1 and 6 both unbind the warm-up held in settleQueue. Kinds 3 and 5 are identical. Kind 7 and the default both
 * signal boot launch changes only once Godot is ready.
 */
public final class BridgeActionTask implements Runnable {
    public final int kind;
    public final BridgePlugin plugin;

    /**
     * kind selects the branch in run; any value outside 0 through 7 falls to the default branch.
     */
    public BridgeActionTask(BridgePlugin bridgePlugin, int kind) {
        this.kind = kind;
        this.plugin = bridgePlugin;
    }

    /**
     * Always builds a kind 4 task, the boot-receiver disabling action.
     */
    public BridgeActionTask(BridgePlugin bridgePlugin, boolean disableBootLaunch) {
        this.kind = 4;
        this.plugin = bridgePlugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BridgePlugin bridgePlugin = this.plugin;
        switch (this.kind) {
            case 0:
                // With library null the task does nothing; otherwise the video pack description is
                // the signal's argument.
                if (bridgePlugin.library != null) {
                    bridgePlugin.emitSignal("video_pack_changed", bridgePlugin.videoPack.describe());
                    return;
                }
                return;
            case 1:
                bridgePlugin.settleQueue.unbind();
                return;
            case 2:
                ExecutorService executorService = BridgePlugin.workerExecutor;
                Object[] objArr2 = new Object[0];
                bridgePlugin.emitSignal("database_changed", objArr2);
                return;
            case 3:
                ExecutorService executorService2 = BridgePlugin.workerExecutor;
                Object[] objArr3 = new Object[0];
                bridgePlugin.emitSignal("library_changed", objArr3);
                // library_changed is emitted before cartridges_changed, and neither carries a
                // payload.
                bridgePlugin.emitSignal("cartridges_changed");
                return;
            case 4:
                ExecutorService executorService3 = BridgePlugin.workerExecutor;
                Context activity = bridgePlugin.getActivity();
                // Without an activity the component setting is left as it is, but the follow-up
                // kind 8 task is still posted.
                if (activity != null) {
                    activity.getSharedPreferences("boot_launch", 0);
                    ComponentName componentName = new ComponentName(activity, (Class<?>) BootReceiver.class);
                    PackageManager packageManager = activity.getPackageManager();
                    // Disable the boot receiver if it is currently enabled
                    if (packageManager.getComponentEnabledSetting(componentName) == 1) {
                        packageManager.setComponentEnabledSetting(componentName, 2, 1);
                    }
                }
                // Kind 8 has no case of its own, so it runs the default branch on the host thread.
                bridgePlugin.runOnHostThread(new BridgeActionTask(bridgePlugin, 8));
                return;
            case 5:
                ExecutorService executorService4 = BridgePlugin.workerExecutor;
                Object[] objArr4 = new Object[0];
                bridgePlugin.emitSignal("library_changed", objArr4);
                bridgePlugin.emitSignal("cartridges_changed");
                return;
            case 6:
                bridgePlugin.settleQueue.unbind();
                return;
            case 7:
                if (bridgePlugin.godotReady) {
                    bridgePlugin.emitSignal("boot_launch_changed");
                    return;
                }
                return;
            default:
                if (bridgePlugin.godotReady) {
                    bridgePlugin.emitSignal("boot_launch_changed");
                    return;
                }
                return;
        }
    }
}
