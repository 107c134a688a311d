package app.lorbetix;

import com.rallezo.emu.EmuActivity;

import app.bridge.StateReceiver;
import app.cheats.BatteryLevel;

public final class EmuHolder {
    public EmuActivity activity;
    public final PreferenceSupplier host;
    public BatteryLevel state;
    public final StateReceiver handler;

    public EmuHolder(PreferenceSupplier host) {
        this.host = host;
        // state starts as UNKNOWN and activity starts null until assigned.
        state = BatteryLevel.UNKNOWN;
        // The receiver is built with kind 1 and a reference to this holder during construction.
        handler = new StateReceiver(1, this);
    }
}
