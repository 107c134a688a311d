/*
 * Value type for one input sample: a button mask, a turbo value and two boolean holds. equals,
 * hashCode and toString each cover all four fields in the same order.
 */
package app.lorbetix;

import app.util.TextKt;

public final class ChordSample {
    /**
     * Compared as a whole int, so two samples differing in any single bit are unequal.
     */
    public final int mask;
    public final int turbo;
    public final boolean rewindHold;
    public final boolean fastForward;

    public ChordSample(int mask, int turbo, boolean rewindHold, boolean fastForward) {
        this.mask = mask;
        this.turbo = turbo;
        this.rewindHold = rewindHold;
        this.fastForward = fastForward;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChordSample)) {
            return false;
        }
        ChordSample other = (ChordSample) o;
        if (mask != other.mask) {
            return false;
        }
        if (turbo != other.turbo) {
            return false;
        }
        if (rewindHold != other.rewindHold) {
            return false;
        }
        return fastForward == other.fastForward;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(mask) * 31;
        // turbo is mixed with hashMixInt and rewindHold with hashMixBool, both with multiplier 31;
        // fastForward's hash is then added last.
        result = TextKt.hashMixBool(TextKt.hashMixInt(turbo, result, 31), 31, rewindHold);
        return Boolean.hashCode(fastForward) + result;
    }

    @Override
    public final String toString() {
        // The closing parenthesis is appended after fastForward by appendBoolThenString.
        return TextKt.appendBoolThenString(new StringBuilder("ChordSample(mask=").append(mask).append(", turbo=")
                .append(turbo).append(", rewindHold=").append(rewindHold).append(", fastForward="), fastForward, ")");
    }
}
