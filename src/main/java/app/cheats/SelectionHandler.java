/*
 * Hit-target builder called with a payload and a box of x, y, width and height; each target it
 * adds wraps a SetSlotAction, so a tap replays a key press through the owner.
 */
package app.cheats;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function5;

/**
 * Index 0 receives an Integer slot and adds a target only while owner is asking. Other indexes
 * receive a MenuHint.
 */
public final class SelectionHandler implements Function5<Object, Float, Float, Float, Object, Unit> {
    public final int index;
    public final GamepadOverlay owner;

    public SelectionHandler(GamepadOverlay owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(Object a, Float fx, Float fy, Float fw, Object fh) {
        switch (index) {
            case 0:
            {
                // SetSlotAction mode 1 stores this Integer as the owner's dialogDefault and then
                // presses key 96.
                int n = (Integer) a;
                float xx = fx.floatValue();
                float yy = fy.floatValue();
                float ww = fw.floatValue();
                float hh = ((Float) fh).floatValue();
                GamepadOverlay o = owner;
                if (o.getAsking()) {
                    o.addHitTarget(xx, yy, ww, hh, new SetSlotAction(o, n, 1));
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            default:
            {
                MenuHint u = (MenuHint) a;
                float xx = fx.floatValue();
                float yy = fy.floatValue();
                float ww = fw.floatValue();
                float hh = ((Float) fh).floatValue();
                List keys = u.keys;
                // firstOrNull gives null for an empty key list; whatever code keyCodeForButton
                // returns, 0 skips the whole-box target.
                String first = (String) CollectionsKt.firstOrNull(keys);
                GamepadOverlay o = owner;
                int key = o.keyCodeForButton(first);
                int code = 0;
                // No targets are added while the owner is closing its menu.
                if (key != 0 && !o.closingMenu) {
                    o.addHitTarget(xx, yy, ww, hh, new SetSlotAction(o, key, 2));
                }
                // For a two-key hint a second, narrower target covers only the first label: its
                // measured width at size 14 plus 6, from the same x and y, sending the same key as
                // the whole-box target.
                if (keys.size() == 2 && !o.closingMenu) {
                    String label = (String) keys.get(0);
                    int aKey = o.keyCodeForButton(label);
                    if (aKey != 0) {
                        code = aKey;
                    }
                    if (code != 0) {
                        o.addHitTarget(xx, yy, o.getBrush().measureText(label, o.getBrush().getFontPrimary(), 14.0f, 0.0f) + 4.0f + 2.0f, hh, new SetSlotAction(o, code, 0));
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
