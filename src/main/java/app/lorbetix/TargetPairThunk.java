/*
 * Kotlin no-argument function holding a JournalStore and a SessionNote: index 0 returns
 * writeSession's result, any other index returns onConfirmExitChoice's, both static EmuActivity
 * calls given the two values.
 */
package app.lorbetix;

import com.rallezo.emu.EmuActivity;

import kotlin.jvm.functions.Function0;

public final class TargetPairThunk implements Function0 {
    public final JournalStore target;
    public final SessionNote other;
    public final int index;

    public TargetPairThunk(JournalStore target, SessionNote other, int index) {
        this.index = index;
        this.target = target;
        this.other = other;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0:
                return EmuActivity.writeSession(target, other);
            default:
                return EmuActivity.onConfirmExitChoice(target, other);
        }
    }
}
