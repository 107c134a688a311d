/*
 * Tracks keys held and keys toggled on; a key counts as on while it is in either set.
 */
package app.lorbetix;

import java.util.HashSet;

public final class HeldKeys {
    public final HashSet _held = new HashSet();

    public final HashSet _toggledOn = new HashSet();

    /** 更新 keys 中的按键；合并状态变化时返回新状态，未变返回 null。 */
    public final Boolean updateKey(int keyCode, boolean press, HashSet keys) {
        boolean was = _held.contains(keyCode) || _toggledOn.contains(keyCode);
        if (press) keys.add(keyCode);
        else keys.remove(keyCode);
        boolean now = _held.contains(keyCode) || _toggledOn.contains(keyCode);
        // Releasing a held key that is also toggled on returns null, because it stays on.
        return was != now ? Boolean.valueOf(now) : null;
    }
}
