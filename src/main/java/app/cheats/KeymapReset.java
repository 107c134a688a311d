/*
 * One of two keymap reset actions for a KeymapScreen, picked by index; each updates the screen's
 * keyMap, writes the keymap setting through the host and finishes with refreshRows so the rows
 * match the new map.
 */
package app.cheats;

import app.bridge.CheatUtils;
import app.lorbetix.KeyMap;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;

public final class KeymapReset implements Function0<Unit> {
    public final int index;
    public final KeymapScreen owner;

    public KeymapReset(KeymapScreen owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Unit invoke() {
        Unit result = Unit.INSTANCE;
        KeymapScreen screen = owner;
        switch (index) {
            case 0:
            {
                ((GamepadOverlay) screen.getUi()).getHost().applySetting("keymap", "*");
                KeyMap defaults = KeyMap.defaultMap;
                KeyMap stored = CheatUtils.parseKeyMap(((GamepadOverlay) screen.getUi()).getHost().layer().read("keymap"));
                // A null parse result becomes an empty KeyMap, so keyMap is never left null here.
                if (stored == null) {
                    stored = new KeyMap(EmptyList.INSTANCE);
                }
                screen.keyMap = stored;
                screen.refreshRows();
                return result;
            }
            default:
            {
                // Stores the default map and writes an explicit code=action list, where a +select
                // suffix marks the Select-combined bindings.
                screen.keyMap = KeyMap.defaultMap;
                ((GamepadOverlay) screen.getUi()).getHost().applySetting("keymap",
                        "19=up,20=down,21=left,22=right,96=a,97=b,108=start,109=select,102=l,103=r,99=turbo_a,100=turbo_b,104=turbo_l,105=turbo_r,100+select=quick_save,99+select=quick_load,103+select=fast_forward,102+select=rewind");
                screen.refreshRows();
                return result;
            }
        }
    }
}
