/*
 * Immutable pair of schema and data version numbers; it is compared, hashed and printed by both
 * fields.
 */
package app.library;

public final class ReleasePackVersion {

    public final int schemaVersion;
    public final int dataVersion;

    /**
     * The first argument is the schema version and the second is the data version.
     */
    public ReleasePackVersion(int i, int i2) {
        this.schemaVersion = i;
        this.dataVersion = i2;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReleasePackVersion)) {
            return false;
        }
        ReleasePackVersion releasePackVersion = (ReleasePackVersion) other;
        return this.schemaVersion == releasePackVersion.schemaVersion && this.dataVersion == releasePackVersion.dataVersion;
    }

    @Override
    public final int hashCode() {
        // The hash is dataVersion + 31 × schemaVersion. For schema 2 and data 5 it is 5 + 62 = 67.
        return Integer.hashCode(this.dataVersion) + (Integer.hashCode(this.schemaVersion) * 31);
    }

    @Override
    public final String toString() {
        int i = this.schemaVersion;
        int i2 = this.dataVersion;
        StringBuilder sb = new StringBuilder("ReleasePackVersion(schemaVersion=");
        sb.append(i);
        sb.append(", dataVersion=");
        sb.append(i2);
        sb.append(")");
        return sb.toString();
    }
}
