/*
 * Value object with six fields that describe a resume entry, with equality, hashing and string
 * form over all of them.
 */
package app.library;

import app.util.HashCombiner;

public final class ResumeFace {
    public final boolean present;
    public final boolean readable;
    public final long writtenAtSeconds;
    public final String shotPath;
    public final long playTimeMs;
    public final boolean unsettled;

    /**
     * The argument order differs from the field order. It is writtenAtSeconds, playTimeMs,
     * shotPath, then present, readable and unsettled.
     */
    public ResumeFace(long j, long j2, String str, boolean z, boolean z2, boolean z3) {
        this.present = z;
        this.readable = z2;
        this.writtenAtSeconds = j;
        this.shotPath = str;
        this.playTimeMs = j2;
        this.unsettled = z3;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResumeFace)) {
            return false;
        }
        ResumeFace that = (ResumeFace) other;
        // shotPath is compared by calling its equals, so it must be non-null on the receiver.
        return this.present == that.present && this.readable == that.readable && this.writtenAtSeconds == that.writtenAtSeconds && this.shotPath.equals(that.shotPath) && this.playTimeMs == that.playTimeMs && this.unsettled == that.unsettled;
    }

    @Override
    public int hashCode() {
        // Starts from present's hash times 31, then folds in readable and writtenAtSeconds through
        // HashCombiner with multiplier 31.
        int result = HashCombiner.hashMixLong(HashCombiner.hashMixBool(Boolean.hashCode(this.present) * 31, 31, this.readable), this.writtenAtSeconds, 31);
        // Continues with shotPath and playTimeMs in field order. unsettled is added last without a
        // further multiply.
        int result2 = HashCombiner.hashMixLong(HashCombiner.hashMixString(this.shotPath, result, 31), this.playTimeMs, 31);
        return Boolean.hashCode(this.unsettled) + result2;
    }

    @Override
    public String toString() {
        return HashCombiner.appendBoolThenString(new StringBuilder("ResumeFace(present=").append(this.present).append(", readable=").append(this.readable).append(", writtenAtSeconds=").append(this.writtenAtSeconds).append(", shotPath=").append(this.shotPath).append(", playTimeMs=").append(this.playTimeMs).append(", unsettled="), this.unsettled, ")");
    }
}
