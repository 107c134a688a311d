package app.library;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class SetConstants {

    /**
     * Fixed single-element set holding the integer 1.
     */
    public static final Set ONE = SetsKt.setOf(1);

    /** Content kinds whose reinstall a debug build forces (content_update_debug_reinstall). */
    public static volatile java.util.Collection<String> kinds = java.util.Collections.emptySet();
}
