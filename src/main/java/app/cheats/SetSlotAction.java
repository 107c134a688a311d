/*
 * Deferred key press for the overlay, chosen by index: modes 0 and 2 forward value to
 * handleKeyInput, while mode 1 stores value in dialogDefault and then sends key 96, Android's
 * BUTTON_A code.
 */
package app.cheats;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SetSlotAction implements Function0 {
    public final int value;
    public final int index;
    public final GamepadOverlay owner;

    public SetSlotAction(GamepadOverlay owner, int value, int index) {
        this.index = index;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0:
                owner.handleKeyInput(value, false);
                return Unit.INSTANCE;
            case 1:
            {
                GamepadOverlay self = owner;
                // Assigned before the press, so it is already set when handleKeyInput runs.
                self.dialogDefault = value;
                self.handleKeyInput(96, false);
                return Unit.INSTANCE;
            }
            default:
                owner.handleKeyInput(value, false);
                return Unit.INSTANCE;
        }
    }
}
