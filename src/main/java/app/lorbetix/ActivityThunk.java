/*
 * One Kotlin function class covering twelve static EmuActivity calls, chosen by selector: 0
 * through 10 each map to one call, and any other value reaches createCartridgeRumble. Each call
 * gets only the activity, and its result is returned as an Object, so callers must cast it to the
 * type they expect.
 */
package app.lorbetix;

import com.rallezo.emu.EmuActivity;

import kotlin.jvm.functions.Function0;

public final class ActivityThunk implements Function0 {
    public final int selector;
    public final EmuActivity activity;

    public ActivityThunk(EmuActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Selector is fixed at construction, so an instance always makes the same call.
        switch (selector) {
            case 0:
                return EmuActivity.isLightSensorPresent(activity);
            case 1:
                return EmuActivity.getMotionSource(activity);
            case 2:
                return EmuActivity.isCartridgeRumble(activity);
            case 3:
                return EmuActivity.readWarioSensors(activity);
            case 4:
                return EmuActivity.runStartBackupStep(activity);
            case 5:
                return EmuActivity.finishStartBackup(activity);
            case 6:
                return EmuActivity.watchBattery(activity);
            case 7:
                return EmuActivity.runHistoryAction(activity);
            case 8:
                return EmuActivity.editCustomName4(activity);
            case 9:
                return EmuActivity.readFocusAccent(activity);
            case 10:
                return EmuActivity.getWarioSensors2(activity);
            default:
                return EmuActivity.createCartridgeRumble(activity);
        }
    }
}
