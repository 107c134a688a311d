/*
 * Immutable holder of three lists: catalog, media and cheats. Two sets are equal only when all
 * three lists are equal element by element, in order.
 */
package app.library;

import java.util.ArrayList;

public final class ReleaseSchemaSet {

    public final ArrayList catalog;
    public final ArrayList media;
    public final ArrayList cheats;

    /**
     * Keeps the caller's list references, so changes to those lists after construction alter the
     * results of equals and hashCode.
     */
    public ReleaseSchemaSet(ArrayList catalog, ArrayList media, ArrayList cheats) {
        this.catalog = catalog;
        this.media = media;
        this.cheats = cheats;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReleaseSchemaSet)) {
            return false;
        }
        ReleaseSchemaSet releaseSchemaSet = (ReleaseSchemaSet) other;
        return this.catalog.equals(releaseSchemaSet.catalog) && this.media.equals(releaseSchemaSet.media) && this.cheats.equals(releaseSchemaSet.cheats);
    }

    @Override
    public final int hashCode() {
        // Folds the three list hashes as (catalog × 31 + media) × 31 + cheats. Because of this,
        // the same lists placed in different fields usually hash differently.
        return this.cheats.hashCode() + ((this.media.hashCode() + (this.catalog.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        ArrayList arrayList = this.catalog;
        ArrayList arrayList2 = this.media;
        ArrayList arrayList3 = this.cheats;
        StringBuilder sb = new StringBuilder("ReleaseSchemaSet(catalog=");
        sb.append(arrayList);
        sb.append(", media=");
        sb.append(arrayList2);
        sb.append(", cheats=");
        sb.append(arrayList3);
        sb.append(")");
        return sb.toString();
    }
}
