/*
 * Kotlin no-argument function bound to an activity and a JournalStore: index 0 returns the result
 * of onSavesOpened, any other index the result of onCreate2, both static EmuActivity calls.
 */
package app.lorbetix;

import com.rallezo.emu.EmuActivity;

import kotlin.jvm.functions.Function0;

public final class ActivityTargetThunk implements Function0 {
    public final int index;
    public final EmuActivity activity;
    public final JournalStore target;

    public ActivityTargetThunk(EmuActivity activity, JournalStore target, int index) {
        this.index = index;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0:
                return EmuActivity.onSavesOpened(activity, target);
            default:
                return EmuActivity.onCreate2(activity, target);
        }
    }
}
