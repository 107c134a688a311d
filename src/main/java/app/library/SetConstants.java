/*
 * Holds a shared one-element set containing the integer 1.
 */
package app.library;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class SetConstants {

    public static final Set ONE = SetsKt.setOf(1);
}
