/*
 * Runnable with three modes: 0 and 1 pass the function to static EmuActivity backup helpers, and
 * mode 2, the two-argument constructor's default, runs the function directly on the current
 * thread.
 */
package app.lorbetix;

import android.util.Log;

import com.rallezo.emu.EmuActivity;

import kotlin.jvm.functions.Function0;

public final class SaveRunnable implements Runnable {
    public final int index;
    public final Function0 function;
    public final EmuActivity activity;

    public SaveRunnable(EmuActivity activity, Function0 function) {
        this.index = 2;
        this.function = function;
        this.activity = activity;
    }

    public SaveRunnable(EmuActivity activity, Function0 function, int index) {
        this.index = index;
        this.activity = activity;
        this.function = function;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                EmuActivity.runStartBackupAction(activity, function);
                return;
            case 1:
                EmuActivity.runPrepareStartBackup(activity, function);
                return;
            default:
            {
                Function0 body = function;
                try {
                    body.invoke();
                } catch (Exception e) {
                    Log.e("EMU", "save", e);
                    activity.runOnUiThread(new EmuActionTask(activity, 15));
                }
            }
        }
    }
}
