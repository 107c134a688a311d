package app.library;

import java.util.Collection;
import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class SetConstants {

    /**
     * Fixed single-element set holding the integer 1.
     */
    public static final Set ONE = SetsKt.setOf(1);

    /**
     * Pack kinds a debug build reinstalls even when current (content_update_debug_reinstall).
     */
    public static volatile Collection<String> kinds = SetsKt.emptySet();
}
