/*
 * Runnable that passes item to one of two static EmuActivity handlers: index 0 calls
 * abandonPendingLoad, any other index calls reportLoadFailure.
 */
package app.lorbetix;

import com.rallezo.emu.EmuActivity;

public final class ActivityRunnable implements Runnable {
    public final GroupSummary item;
    public final int index;
    public final EmuActivity activity;

    public ActivityRunnable(EmuActivity activity, GroupSummary item, int index) {
        this.index = index;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Index is fixed at construction, so each instance always takes the same branch.
        switch (index) {
            case 0:
                EmuActivity.abandonPendingLoad(activity, item);
                return;
            default:
                EmuActivity.reportLoadFailure(activity, item);
        }
    }
}
