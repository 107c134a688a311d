/*
 * Two fixed, ordered category lists. The reduced list is the full list without "media".
 */
package app.library;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class SyncCategories {
    public static final List<String> allCategories = CollectionsKt.listOf(new String[]{"catalog", "media", "cheats"});
    public static final List<String> reducedCategories = CollectionsKt.listOf(new String[]{"catalog", "cheats"});
}
