/*
 * Bundles every value the rewind HUD shows into one immutable value, so two states compare field
 * by field with equals. Mode 0 is hidden and mode 2 is reversing for the two checks below, and any
 * other mode is neither. All twelve fields take part in equals, hashCode and toString in
 * constructor order, so a new field must be added to all four and to the constructor.
 */
package app.cheats;

import app.util.TextKt;

/** The whole HUD, as one comparable value. */
public final class RewindHud {
    /**
     * The default is hidden (mode 0), with zero steps and seconds, a capacity of 30.1 seconds,
     * atOldest false, atEntry true and a jump of 149 steps.
     */
    public static final RewindHud DEFAULT =
        new RewindHud(0, 0, 0, 0f, 0f, 30.1f, false, true, 0, 0xFF6C5CE7, 0, 149);

    public final int     mode;
    public final int     ago;
    public final int     span;
    public final float   agoSeconds;
    public final float   spanSeconds;
    public final float   capacitySeconds;
    public final boolean atOldest;
    public final boolean atEntry;
    public final int     blocked;
    public final int     accent;
    public final int     generation;
    public final int     jump;

    /** The jump a hint tap makes, the same as L1. */
    public int getRewindJumpSteps() {
        // Returns the jump field unchanged, so the value in DEFAULT is 149.
        return jump;
    }

    public RewindHud(int mode, int ago, int span, float agoSeconds,
                     float spanSeconds, float capacitySeconds,
                     boolean atOldest, boolean atEntry, int blocked, int accent,
                     int generation, int jump) {
        this.mode            = mode;
        this.ago             = ago;
        this.span            = span;
        this.agoSeconds      = agoSeconds;
        this.spanSeconds     = spanSeconds;
        this.capacitySeconds = capacitySeconds;
        this.atOldest        = atOldest;
        this.atEntry         = atEntry;
        this.blocked         = blocked;
        this.accent          = accent;
        this.generation      = generation;
        this.jump            = jump;
    }

    /** Mode 0 is hidden. */
    public final boolean isActive()   { return mode != 0; }
    /** Mode 2 is reversing. */
    public final boolean isReversing(){ return mode == 2; }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RewindHud)) return false;
        RewindHud other = (RewindHud) o;
        if (mode != other.mode) return false;
        if (ago != other.ago) return false;
        if (span != other.span) return false;
        // Float.compare makes NaN equal to NaN and keeps 0.0f apart from -0.0f, which matches how
        // Float.hashCode treats them in hashCode.
        if (Float.compare(agoSeconds, other.agoSeconds) != 0) return false;
        if (Float.compare(spanSeconds, other.spanSeconds) != 0) return false;
        if (Float.compare(capacitySeconds, other.capacitySeconds) != 0) return false;
        if (atOldest != other.atOldest) return false;
        if (atEntry != other.atEntry) return false;
        if (blocked != other.blocked) return false;
        if (accent != other.accent) return false;
        if (generation != other.generation) return false;
        return jump == other.jump;
    }

    @Override
    public final int hashCode() {
        // Starts from mode times 31. The TextKt helpers take their arguments in different orders:
        // the value comes first for hashMixInt but the running result comes first for hashMixBool,
        // so keep each call's order as written.
        int result = Integer.hashCode(mode) * 31;
        result = TextKt.hashMixInt(ago, result, 31);
        result = TextKt.hashMixInt(span, result, 31);
        result = (Float.hashCode(agoSeconds) + result) * 31;
        result = (Float.hashCode(spanSeconds) + result) * 31;
        // capacitySeconds is folded in inline, then atOldest and atEntry go through nested
        // hashMixBool calls, with atOldest in the inner one.
        result = TextKt.hashMixBool(TextKt.hashMixBool((Float.hashCode(capacitySeconds) + result) * 31, 31, atOldest), 31, atEntry);
        result = TextKt.hashMixInt(blocked, result, 31);
        result = TextKt.hashMixInt(accent, result, 31);
        result = TextKt.hashMixInt(generation, result, 31);
        return Integer.hashCode(jump) + result;
    }

    @Override
    public final String toString() {
        return "RewindHud(mode=" + mode + ", ago=" + ago + ", span=" + span + ", agoSeconds=" + agoSeconds
                + ", spanSeconds=" + spanSeconds + ", capacitySeconds=" + capacitySeconds + ", atOldest=" + atOldest
                + ", atEntry=" + atEntry + ", blocked=" + blocked + ", accent=" + accent
                + ", generation=" + generation + ", jump=" + jump + ")";
    }
}
