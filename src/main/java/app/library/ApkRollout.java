/*
 * Immutable value pairing a version code with a rollout percentage. Equality, hashing and text all
 * use both fields, so two instances holding the same pair can stand in for each other as map keys
 * or set members.
 */
package app.library;

public final class ApkRollout {
    public final long versionCode;
    public final int percent;

    /**
     * Takes the percentage first and the version code second, the reverse of the order toString
     * prints them in.
     */
    public ApkRollout(int percent, long j) {
        this.versionCode = j;
        this.percent = percent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApkRollout)) {
            return false;
        }
        ApkRollout apkRollout = (ApkRollout) obj;
        return this.versionCode == apkRollout.versionCode && this.percent == apkRollout.percent;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.percent) + (Long.hashCode(this.versionCode) * 31);
    }

    @Override
    public final String toString() {
        long j = this.versionCode;
        int i = this.percent;
        StringBuilder sb = new StringBuilder("ApkRollout(versionCode=");
        sb.append(j);
        sb.append(", percent=");
        sb.append(i);
        sb.append(")");
        return sb.toString();
    }
}
