/*
 * Holds three four-character codes in a set for membership checks.
 */
package app.language;

import java.util.Set;

import kotlin.collections.ArraysKt;

/** Placeholder game codes. */
public abstract class SentinelIds {

    public static final Set sentinels = ArraysKt.toSet(new String[]{"AGBJ", "XXXX", "0000"});

}
