/*
 * Deferred read of the SaveManager held by a StoreHolder, chosen by key. Key 0 returns the store's
 * entries. Key 1 returns a Set and any other key a List, both loaded through store.withDatabase
 * with a CatalogLoader.
 */
package app.library;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;

public final class StoreView implements Function0 {
    public final int key;
    public final StoreHolder holder;

    public StoreView(StoreHolder holder, int key) {
        this.key = key;
        this.holder = holder;
    }

    public Object invoke() {
        switch (this.key) {
            case 0:
                // Key 0 reads straight from the store without a withDatabase call.
                return this.holder.store.getEntries();
            case 1:
                {
                    SaveManager store = this.holder.store;
                    // The casts throw ClassCastException if withDatabase returns a different type.
                    return (Set) store.withDatabase(new CatalogLoader(store, 6));
                }
            default:
                {
                    SaveManager store = this.holder.store;
                    return (List) store.withDatabase(new CatalogLoader(store, 7));
                }
        }
    }
}

/** What a store view reads from: the save store. */
final class StoreHolder {
    public final SaveManager store;

    StoreHolder(SaveManager store) {
        this.store = store;
    }
}
