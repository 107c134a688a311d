/*
 * A value pairing two LinkedHashMaps, targets and modified, with equality, hashing and text built
 * from both.
 */
package app.library;

import java.util.LinkedHashMap;

public final class Replacement {
    public final LinkedHashMap targets;
    public final LinkedHashMap modified;

    public Replacement(LinkedHashMap targets, LinkedHashMap modified) {
        this.targets = targets;
        this.modified = modified;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Replacement)) {
            return false;
        }
        Replacement replacement = (Replacement) other;
        LinkedHashMap targets = replacement.targets;
        // Map equality ignores insertion order, so maps holding the same entries added in a
        // different order compare equal.
        if (!this.targets.equals(targets)) {
            return false;
        }
        if (!modified.equals(replacement.modified)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the targets hash times 31 plus the modified hash, which stays consistent
        // with equals.
        int result = targets.hashCode() * 31;
        return modified.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Replacement(targets=" + targets + ", modified=" + modified + ")";
    }
}
