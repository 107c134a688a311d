/*
 * Immutable record of one folder scan's outcome. It holds file counts, cancellation and error
 * flags, five phase timings and a write-batch count. The constructor takes a bit mask so callers
 * can leave later arguments at zero or false. Seven getters re-expose five counts and two flags
 * under other names. Equality, hashing and text cover all sixteen fields.
 */
package app.library;

import app.util.TextKt;

public final class ScanReport {
    /**
     * Counts are plain ints with no range check, so negative values are stored exactly as passed.
     */
    public final int romFiles;
    public final int empty;
    public final int failed;
    public final int unstoredResults;
    public final int skipped;
    public final int removed;
    public final int nonGames;
    public final boolean cancelled;
    public final boolean readError;
    public final boolean absent;
    public final long readMs;
    public final long matchMs;
    public final long inflateMs;
    public final long hashMs;
    public final long writeMs;
    public final int writeBatches;

    /** Bits of {@code i9} from 0x10 upward reset the matching argument to its default. */
    public ScanReport(int i, int i2, int i3, int i4, int i5, int i6, int i7, boolean z, boolean z2, boolean z3, long j, long j2, long j3, long j4, long j5, int i8, int i9) {
        // Bit 16 maps to i5 (skipped), and each doubling maps to the next argument, ending with
        // 32768 for i8 (writeBatches). For example, a mask of 16 | 1024 sets skipped and readMs to
        // 0, while every other field keeps its passed value.
        int i13 = (i9 & 16) != 0 ? 0 : i5;
        int i14 = (i9 & 32) != 0 ? 0 : i6;
        int i10 = (i9 & 64) != 0 ? 0 : i7;
        boolean z4 = (i9 & 128) != 0 ? false : z;
        boolean z5 = (i9 & 256) != 0 ? false : z2;
        boolean z6 = (i9 & 512) != 0 ? false : z3;
        // The tests switch to == 0 from here on. That keeps the argument when the bit is clear,
        // which gives the same result as the != 0 form above: a set bit yields the default.
        long j6 = (i9 & 1024) == 0 ? j : 0L;
        long j7 = (i9 & 2048) == 0 ? j2 : 0L;
        int i11 = i10;
        long j8 = (i9 & 4096) != 0 ? 0L : j3;
        long j9 = (i9 & 8192) == 0 ? j4 : 0L;
        long j10 = (i9 & 16384) != 0 ? 0L : j5;
        int i12 = (i9 & 32768) == 0 ? i8 : 0;
        // romFiles, empty, failed and unstoredResults have no mask bit, so they are always stored
        // as passed.
        this.romFiles = i;
        this.empty = i2;
        this.failed = i3;
        this.unstoredResults = i4;
        this.skipped = i13;
        this.removed = i14;
        this.nonGames = i11;
        this.cancelled = z4;
        this.readError = z5;
        this.absent = z6;
        this.readMs = j6;
        this.matchMs = j7;
        this.inflateMs = j8;
        this.hashMs = j9;
        this.writeMs = j10;
        this.writeBatches = i12;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScanReport)) {
            return false;
        }
        ScanReport scanReport = (ScanReport) other;
        // Compares all sixteen fields, timings included. Two scans with identical counts but
        // different durations are therefore not equal.
        return this.romFiles == scanReport.romFiles && this.empty == scanReport.empty && this.failed == scanReport.failed && this.unstoredResults == scanReport.unstoredResults && this.skipped == scanReport.skipped && this.removed == scanReport.removed && this.nonGames == scanReport.nonGames && this.cancelled == scanReport.cancelled && this.readError == scanReport.readError && this.absent == scanReport.absent && this.readMs == scanReport.readMs && this.matchMs == scanReport.matchMs && this.inflateMs == scanReport.inflateMs && this.hashMs == scanReport.hashMs && this.writeMs == scanReport.writeMs && this.writeBatches == scanReport.writeBatches;
    }

    @Override
    public final int hashCode() {
        // Mixes every field in declaration order, starting from romFiles × 31 and running through
        // the three flags and five timings; writeBatches is added last with no multiplier. Every
        // field hashed here is also compared in equals, so equal reports hash alike.
        int iHashMixLong = TextKt.hashMixLong(TextKt.hashMixLong(TextKt.hashMixLong(TextKt.hashMixLong(TextKt.hashMixLong(TextKt.hashMixBool(TextKt.hashMixBool(TextKt.hashMixBool(TextKt.hashMixInt(this.nonGames, TextKt.hashMixInt(this.removed, TextKt.hashMixInt(this.skipped, TextKt.hashMixInt(this.unstoredResults, TextKt.hashMixInt(this.failed, TextKt.hashMixInt(this.empty, Integer.hashCode(this.romFiles) * 31, 31), 31), 31), 31), 31), 31), 31, this.cancelled), 31, this.readError), 31, this.absent), this.readMs, 31), this.matchMs, 31), this.inflateMs, 31), this.hashMs, 31), this.writeMs, 31);
        return Integer.hashCode(this.writeBatches) + iHashMixLong;
    }

    @Override
    public final String toString() {
        int i = this.romFiles;
        int i2 = this.empty;
        int i3 = this.failed;
        int i4 = this.unstoredResults;
        int i5 = this.skipped;
        int i6 = this.removed;
        int i7 = this.nonGames;
        boolean z = this.cancelled;
        boolean z2 = this.readError;
        boolean z3 = this.absent;
        long j = this.readMs;
        long j2 = this.matchMs;
        long j3 = this.inflateMs;
        long j4 = this.hashMs;
        long j5 = this.writeMs;
        int i8 = this.writeBatches;
        // Prints every field in declaration order, for example ScanReport(romFiles=3, empty=0,
        // ..., writeBatches=1).
        StringBuilder sb = new StringBuilder("ScanReport(romFiles=");
        sb.append(i);
        sb.append(", empty=");
        sb.append(i2);
        sb.append(", failed=");
        sb.append(i3);
        sb.append(", unstoredResults=");
        sb.append(i4);
        sb.append(", skipped=");
        sb.append(i5);
        sb.append(", removed=");
        sb.append(i6);
        sb.append(", nonGames=");
        sb.append(i7);
        sb.append(", cancelled=");
        sb.append(z);
        sb.append(", readError=");
        sb.append(z2);
        sb.append(", absent=");
        sb.append(z3);
        sb.append(", readMs=");
        sb.append(j);
        sb.append(", matchMs=");
        sb.append(j2);
        sb.append(", inflateMs=");
        sb.append(j3);
        sb.append(", hashMs=");
        sb.append(j4);
        sb.append(", writeMs=");
        sb.append(j5);
        sb.append(", writeBatches=");
        sb.append(i8);
        sb.append(")");
        return sb.toString();
    }

    // The names the folder scan reads the counts by: romFiles are the inserted ROM files,
    // nonGames the non-game ROM files.
    public int getInserted() {
        return romFiles;
    }

    /** Files with no ROM in them: the scan notice counts them as unreadable. */
    public int getUpdated() {
        return empty;
    }

    public int getLinked() {
        return nonGames;
    }

    /** The file locations the folder batch removed from the library (the scan notice's removed files). */
    public int getAdded() {
        return removed;
    }

    /** Files whose read failed: the scan notice counts them as unreadable too. */
    public int getMoved() {
        return failed;
    }

    /**
     * Reports the absent flag under the name missing.
     */
    public boolean getMissing() {
        return absent;
    }

    /**
     * Reports the cancelled flag under the name aborted.
     */
    public boolean getAborted() {
        return cancelled;
    }
}
