/*
 * Immutable battery reading, a level plus a charging flag, compared by value; UNKNOWN uses level
 * -1 so it never passes isLevelValid.
 */
package app.cheats;

public final class BatteryLevel {
    public static final BatteryLevel UNKNOWN = new BatteryLevel(-1, false);
    public final int level;
    public final boolean charging;

    public BatteryLevel(int level, boolean charging) {
        this.level = level;
        this.charging = charging;
    }

    /**
     * True only for a non-charging reading from 0 to 15 inclusive; for example level 15 not
     * charging passes, while level 16 or any charging reading fails.
     */
    public final boolean isLevelValid() {
        return this.level >= 0 && !this.charging && this.level <= 15;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BatteryLevel)) {
            return false;
        }
        BatteryLevel o = (BatteryLevel) other;
        return this.level == o.level && this.charging == o.charging;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(level) * 31 + Boolean.hashCode(charging);
    }

    @Override
    public final String toString() {
        return "BatteryLevel(level=" + level + ", charging=" + charging + ")";
    }
}
