/*
 * BroadcastReceiver that turns battery broadcasts into change callbacks for one of two targets.
 * Kind 0 treats target as a BatteryMonitor and compares a BatteryState read from the intent; any
 * other kind treats it as an EmuHolder and compares a BatteryLevel. In both cases the stored value
 * is replaced and the callback invoked only when the new value differs, so repeated broadcasts
 * with equal data cause no callback.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lorbetix.EmuHolder;
import app.cheats.BatteryLevel;

public final class StateReceiver extends BroadcastReceiver {
    public final int kind;
    /**
     * Its type must match kind; a mismatched type fails the cast in onReceive with
     * ClassCastException.
     */
    public final Object target;

    public StateReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                // A null intent is ignored.
                if (intent != null) {
                    BatteryMonitor batteryMonitor = (BatteryMonitor) this.target;
                    BatteryState readPowerInfo = AppHelpers.readBatteryState(intent);
                    if (!readPowerInfo.equals(batteryMonitor.state)) {
                        // The new state is stored before the callback is invoked, so the callback
                        // reads the new value.
                        batteryMonitor.state = readPowerInfo;
                        batteryMonitor.callback.invoke();
                        return;
                    }
                    return;
                }
                return;
            default:
                if (intent != null) {
                    BatteryLevel batteryLevel = AppHelpers.readPowerInfo(intent);
                    EmuHolder emuHolder = (EmuHolder) this.target;
                    if (!batteryLevel.equals(emuHolder.level)) {
                        emuHolder.level = batteryLevel;
                        emuHolder.callback.invoke();
                    }
                }
                return;
        }
    }
}
