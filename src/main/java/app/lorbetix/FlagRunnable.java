/*
 * Runnable that passes a stored boolean to one of four static handlers chosen by index; target is
 * cast to the type each handler needs, so it must match the index or run throws
 * ClassCastException. The two-argument constructor fixes index 1 for a Godot target.
 */
package app.lorbetix;

import com.rallezo.emu.EmuActivity;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.nativeapi.GodotNativeBridge;

public final class FlagRunnable implements Runnable {
    public final boolean flag;
    public final int index;
    public final Object target;

    public FlagRunnable(Object target, boolean flag, int index) {
        this.index = index;
        this.target = target;
        this.flag = flag;
    }

    public FlagRunnable(boolean flag, Godot target) {
        this.index = 1;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                EmuActivity.confirmExit2((EmuActivity) target, flag);
                return;
            case 1:
                // Forwards flag and target unchanged.
                Godot.r(flag, (Godot) target);
                return;
            case 2:
                GodotNativeBridge.d((GodotNativeBridge) target, flag);
                return;
            default:
                GodotNativeBridge.b((GodotActivity) target, flag);
        }
    }
}
