/*
 * Immutable value pairing a battery level with a charging flag. equals and hashCode use both
 * fields, so a receiver can detect any change by plain inequality.
 */
package app.bridge;

public final class BatteryState {
    public final boolean charging;
    public final int level;

    public BatteryState(int level, boolean charging) {
        this.level = level;
        this.charging = charging;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BatteryState)) {
            return false;
        }
        BatteryState batteryState = (BatteryState) obj;
        if (this.level == batteryState.level && this.charging == batteryState.charging) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination: level 50 and charging true give 50 * 31 +
        // Boolean.hashCode(true) = 1550 + 1231 = 2781.
        int hashCode = Integer.hashCode(this.level) * 31;
        return hashCode + Boolean.hashCode(this.charging);
    }

    @Override
    public final String toString() {
        return "State(level=" + this.level + ", charging=" + this.charging + ")";
    }
}
