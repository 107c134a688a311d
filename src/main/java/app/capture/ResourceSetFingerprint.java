package app.capture;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;

/**
 * The fingerprints of a set of resources. The constructor rejects lists whose roles are not
 * in sorted order.
 */
public final class ResourceSetFingerprint {
    public final ArrayList resources;

    /**
     * The caller's list is stored before validation and kept by reference; equality and hash
     * follow its contents.
     */
    public ResourceSetFingerprint(ArrayList resources) {
        this.resources = resources;
        ArrayList roles = new ArrayList(CollectionsKt.collectionSizeOrDefault(resources, 10));
        Iterator iterator = resources.iterator();
        while (iterator.hasNext()) {
            roles.add(((ResourceFingerprint) iterator.next()).role);
        }
        Iterable list = this.resources;
        ArrayList rolesForSort = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Object item : list) {
            rolesForSort.add(((ResourceFingerprint) item).role);
        }
        // Throws IllegalArgumentException when the roles, taken in list order, differ from
        // the sorted second copy of those roles.
        if (!roles.equals(CollectionsKt.sorted(rolesForSort))) {
            throw new IllegalArgumentException("resource fingerprint roles must be sorted");
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceSetFingerprint)) return false;
        ResourceSetFingerprint other = (ResourceSetFingerprint) o;
        // ArrayList equality is order-sensitive, so the same fingerprints in another order are not
        // equal.
        if (!resources.equals(other.resources)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return resources.hashCode();
    }

    @Override
    public final String toString() {
        return "ResourceSetFingerprint(resources=" + resources + ")";
    }
}
