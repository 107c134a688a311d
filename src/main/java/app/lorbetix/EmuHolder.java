/*
 * Mutable holder joining a callback, a Context, a battery level and a StateReceiver built with
 * this holder.
 */
package app.lorbetix;

import android.content.Context;

import app.bridge.StateReceiver;
import app.cheats.BatteryLevel;
import kotlin.jvm.functions.Function0;

public final class EmuHolder {
    public Context context;
    public final Function0<?> callback;
    public BatteryLevel level;
    public final StateReceiver receiver;

    public EmuHolder(Function0<?> callback) {
        this.callback = callback;
        // level starts as UNKNOWN and context starts null until assigned.
        level = BatteryLevel.UNKNOWN;
        // Built last, after callback and level have been assigned.
        receiver = new StateReceiver(1, this);
    }
}
