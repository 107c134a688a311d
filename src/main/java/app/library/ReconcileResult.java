/*
 * A value holding a list of absent names and a permission-missing flag, compared, hashed and
 * printed field by field.
 */
package app.library;

import java.util.List;

public final class ReconcileResult {
    public final boolean permissionMissing;
    public final List<String> absentNames;

    /**
     * Takes the list first and the flag second, the reverse of field order; the list reference is
     * stored as given.
     */
    public ReconcileResult(List absentNames, boolean permissionMissing) {
        this.permissionMissing = permissionMissing;
        this.absentNames = absentNames;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReconcileResult)) {
            return false;
        }
        ReconcileResult result = (ReconcileResult) other;
        boolean permissionMissing = result.permissionMissing;
        if (this.permissionMissing != permissionMissing) {
            return false;
        }
        // List equality depends on order, so the same names in another order make two results
        // unequal.
        if (!absentNames.equals(result.absentNames)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the flag's hash times 31 plus the list's hash, using the same fields as
        // equals.
        int result = Boolean.hashCode(permissionMissing) * 31;
        return absentNames.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ReconcileResult(permissionMissing=" + permissionMissing + ", absentNames=" + absentNames + ")";
    }
}
