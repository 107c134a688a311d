/*
 * Function1 that forwards its argument to one of six EmuActivity static methods, chosen by kind.
 * It casts the argument to the type that method takes and returns that method's result.
 */
package app.lorbetix;

import android.view.KeyEvent;

import com.rallezo.emu.EmuActivity;

import kotlin.jvm.functions.Function1;

import app.cheats.LoadResult;

public final class EmuDispatch implements Function1 {
    public final int kind;

    public final EmuActivity activity;

    public EmuDispatch(EmuActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object result) {
        // A wrong argument type throws ClassCastException, and a null argument for kinds 1 and 5
        // fails on Boolean unboxing.
        switch (kind) {
            case 0: {
                return EmuActivity.restoreRuntimeState(activity, (LoadResult) result);
            }
            case 1: {
                return EmuActivity.saveRuntimeState2(activity, ((Boolean) result).booleanValue());
            }
            case 2: {
                return EmuActivity.readLaunch2(activity, (String) result);
            }
            case 3: {
                return EmuActivity.readLaunch3(activity, (String) result);
            }
            case 4: {
                return EmuActivity.onNameFieldKey(activity, (KeyEvent) result);
            }
            // Kind 5 and every value not matched above land here.
            default: {
                return EmuActivity.setCustomNameSaved(activity, ((Boolean) result).booleanValue());
            }
        }
    }
}
