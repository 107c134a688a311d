/*
 * Menu command run as a no-argument Kotlin function, chosen by index: 0 refreshes the top page
 * then dismisses the overlay, 1 asks the host to confirm exit, 2 only dismisses, any other index
 * restarts the game.
 */
package app.cheats;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class MenuAction implements Function0<Unit> {
    public final int index;
    public final GamepadOverlay owner;

    public MenuAction(GamepadOverlay owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Unit invoke() {
        switch (index) {
            case 0:
            {
                GamepadOverlay self = owner;
                MenuScreen top = (MenuScreen) CollectionsKt.lastOrNull(self.getPages());
                // With no pages the refresh is skipped but dismiss still runs.
                if (top != null) {
                    top.onRefresh();
                }
                self.dismiss();
                return Unit.INSTANCE;
            }
            case 1:
                owner.getHost().confirmExit();
                return Unit.INSTANCE;
            case 2:
                owner.dismiss();
                return Unit.INSTANCE;
            default:
                owner.getHost().restartGame();
                return Unit.INSTANCE;
        }
    }
}
