package app.cheats;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * What a setting change does to the running game: the live setter it hands the new value to and
 * the action that releases the play input.
 */
public final class Binding {

    /**
     * Both references are fixed at construction and neither is checked for null.
     */
    public final Function2<String, String, Unit>  target;
    public final Function0<Unit>  action;

    public Binding(Function2<String, String, Unit> target, Function0<Unit> action) {
        this.target = target;
        this.action = action;
    }

    /** Hands a live setting change to the game. */
    public final void onLive(String key, String value) {
        target.invoke(key, value);
    }

    /** Lets go of every pressed play input. */
    public final void release() {
        action.invoke();
    }
}
