/*
 * Records whether save RAM is present, plus its length and CRC-32, and offers two comparisons:
 * matches() for content checks and the stricter equals().
 */
package app.capture;

/**
 * Presence, length and CRC-32 of save RAM. Two absent fingerprints match regardless of
 * length and checksum.
 */
public final class SramFingerprint {
    /**
     * Shared marker for missing save RAM, with length and checksum left at zero.
     */
    public static final SramFingerprint ABSENT = new SramFingerprint(true, 0L, 0L);
    public final boolean absent;
    public final long length;
    public final long crc32;

    public SramFingerprint(boolean absent, long length, long crc32) {
        this.absent = absent;
        this.length = length;
        this.crc32 = crc32;
    }

    /**
     * Absence is compared first; when both sides are absent, length and crc32 are skipped. For
     * example, ABSENT and (true, 10, 5) match here, yet equals returns false because it also
     * compares the numbers.
     */
    public final boolean matches(SramFingerprint g) {
        boolean a = this.absent;
        if (a != g.absent) return false;
        if (a) return true;
        return length == g.length && crc32 == g.crc32;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SramFingerprint)) return false;
        SramFingerprint g = (SramFingerprint) o;
        return absent == g.absent && length == g.length && crc32 == g.crc32;
    }

    @Override
    public final String toString() {
        return "SramFingerprint(absent=" + absent + ", length=" + length + ", crc32=" + crc32 + ")";
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(absent) * 31;
        hash = app.util.TextKt.hashMixLong(hash, length, 31);
        return Long.hashCode(crc32) + hash;
    }
}
