/*
 * Value type holding four boolean flags. Equality, hashing and the text form all use all four
 * flags. A second constructor lets callers force any subset of them to false through a bit mask.
 */
package app.lorbetix;

import app.util.TextKt;

public final class ChordEdge {
    public final boolean quickSave;
    public final boolean quickLoad;
    public final boolean fastForwardToggled;
    public final boolean selectPulseStarted;

    public ChordEdge(boolean quickSave, boolean quickLoad, boolean fastForwardToggled, boolean selectPulseStarted) {
        this.quickSave = quickSave;
        this.quickLoad = quickLoad;
        this.fastForwardToggled = fastForwardToggled;
        this.selectPulseStarted = selectPulseStarted;
    }

    /** mask 中置位的参数取默认值 false。 */
    public ChordEdge(boolean quickSave, boolean quickLoad, boolean fastForwardToggled, boolean selectPulseStarted,
            int mask) {
        // Bit 1 clears quickSave, 2 quickLoad, 4 fastForwardToggled and 8 selectPulseStarted. For
        // example, mask 5 yields quickSave=false and fastForwardToggled=false whatever was passed;
        // higher bits are ignored.
        this((mask & 1) != 0 ? false : quickSave, (mask & 2) != 0 ? false : quickLoad,
                (mask & 4) != 0 ? false : fastForwardToggled, (mask & 8) != 0 ? false : selectPulseStarted);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChordEdge)) {
            return false;
        }
        ChordEdge other = (ChordEdge) o;
        if (quickSave != other.quickSave) {
            return false;
        }
        if (quickLoad != other.quickLoad) {
            return false;
        }
        if (fastForwardToggled != other.fastForwardToggled) {
            return false;
        }
        return selectPulseStarted == other.selectPulseStarted;
    }

    @Override
    public final int hashCode() {
        // The first three flags are folded through hashMixBool with multiplier 31, and the last
        // one is added unmultiplied. These are the same fields equals compares, so equal edges
        // hash alike.
        int result = TextKt.hashMixBool(TextKt.hashMixBool(Boolean.hashCode(quickSave) * 31, 31, quickLoad), 31,
                fastForwardToggled);
        return Boolean.hashCode(selectPulseStarted) + result;
    }

    @Override
    public final String toString() {
        return "ChordEdge(quickSave=" + quickSave + ", quickLoad=" + quickLoad + ", fastForwardToggled="
                + fastForwardToggled + ", selectPulseStarted=" + selectPulseStarted + ")";
    }
}
