/*
 * A value type pairing a follow flag with an insertion-ordered map of key bindings; equality, hash
 * and text are all built from both fields.
 */
package app.library;

import java.util.LinkedHashMap;

public final class DetailKeymapState {
    public final boolean follow;
    public final LinkedHashMap<String, String> bindings;

    public DetailKeymapState(boolean follow, LinkedHashMap<String, String> bindings) {
        this.follow = follow;
        this.bindings = bindings;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DetailKeymapState)) {
            return false;
        }
        DetailKeymapState state = (DetailKeymapState) other;
        boolean follow = state.follow;
        if (this.follow != follow) {
            return false;
        }
        // Map equality ignores insertion order, so the same bindings added in a different order
        // still compare equal.
        if (!bindings.equals(state.bindings)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the flag's hash times 31 plus the bindings hash, using the same two fields
        // that equals compares.
        int result = Boolean.hashCode(follow) * 31;
        return bindings.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "DetailKeymapState(follow=" + follow + ", bindings=" + bindings + ")";
    }
}
