package app.cheats;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The actions of a save-slot page: kind 0 closes the page, any other kind deletes the slot
 * first and then closes the page.
 */
public final class HostCallback implements Function0 {
    public final int kind;
    public final SaveSlotPresenter owner;

    public HostCallback(SaveSlotPresenter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // For any kind except 0, the slot is deleted before the page is popped, so the page closes
        // only after deletion.
        switch (kind) {
            case 0: ((GamepadOverlay)this.owner.host).popPage(); break;
            // The slot deleted is the owner's kind, not this callback's kind.
            default: ((GamepadOverlay)this.owner.host).getHost().deleteSlot(this.owner.kind); ((GamepadOverlay)this.owner.host).popPage();
        }
        return Unit.INSTANCE;
    }
}
