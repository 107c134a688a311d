/*
 * Value pair of a schema version and a data version, with equality and hashing over both.
 */
package app.library;

public final class PackVersions {
    public final int schemaVersion;
    public final int dataVersion;

    public PackVersions(int i, int i2) {
        this.schemaVersion = i;
        this.dataVersion = i2;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PackVersions)) {
            return false;
        }
        PackVersions that = (PackVersions) other;
        return this.schemaVersion == that.schemaVersion && this.dataVersion == that.dataVersion;
    }

    @Override
    public int hashCode() {
        // Computes dataVersion + 31 * schemaVersion. For example, schemaVersion 2 and dataVersion
        // 3 give 3 + 62 = 65.
        return Integer.hashCode(this.dataVersion) + (Integer.hashCode(this.schemaVersion) * 31);
    }

    @Override
    public String toString() {
        return "PackVersions(schemaVersion=" + this.schemaVersion + ", dataVersion=" + this.dataVersion + ")";
    }
}
