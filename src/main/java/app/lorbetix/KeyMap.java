/*
 * Maps key codes to action names through a list of KeyBinding. labelFor returns the action of the
 * first binding with that code whose withSelect equals the select flag, or null. The default map
 * is parsed once when the class loads.
 */
package app.lorbetix;

import java.util.Iterator;
import java.util.List;

import app.bridge.CheatUtils;

public final class KeyMap {
    public static final KeyMap defaultMap;

    public final List<KeyBinding> bindings;

    public KeyMap(List<KeyBinding> list) {
        this.bindings = list;
    }

    public final String labelFor(int keyCode, boolean select) {
        Object list = bindings;
        if (select) {
            Iterator iterator = ((Iterable) list).iterator();
            Object obj;
            while (true) {
                if (!iterator.hasNext()) {
                    obj = null;
                    break;
                }
                obj = iterator.next();
                KeyBinding binding = (KeyBinding) obj;
                if (binding.withSelect && binding.keyCode == keyCode) {
                    break;
                }
            }
            KeyBinding match = (KeyBinding) obj;
            // When several bindings share the same code and select flag, the earliest one wins.
            return match != null ? match.action : null;
        }
        Iterator iterator = ((Iterable) list).iterator();
        Object obj2;
        while (true) {
            if (!iterator.hasNext()) {
                obj2 = null;
                break;
            }
            obj2 = iterator.next();
            KeyBinding binding = (KeyBinding) obj2;
            if (!binding.withSelect && binding.keyCode == keyCode) {
                break;
            }
        }
        KeyBinding match2 = (KeyBinding) obj2;
        return match2 != null ? match2.action : null;
    }

    static {
        // Several codes appear twice, plain and with +select, such as 100 and 99, so the select
        // flag is what tells their bindings apart.
        KeyMap parsed = CheatUtils.parseBindings("19=up,20=down,21=left,22=right,96=a,97=b,108=start,109=select,102=l,103=r,99=turbo_a,100=turbo_b,104=turbo_l,105=turbo_r,100+select=quick_save,99+select=quick_load,103+select=fast_forward,102+select=rewind");
        // Throwing here fails class initialization, so KeyMap becomes unusable if this built-in
        // spec does not parse.
        if (parsed == null) throw new IllegalStateException("默认按键映射表");
        defaultMap = parsed;
    }
}
