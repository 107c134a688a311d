/*
 * Immutable value holding five boolean flags. Its equality, hash and text form are all built from
 * the five fields in declaration order.
 */
package app.library;

import app.util.HashCombiner;

public final class Flags {
    public final boolean rumble;
    public final boolean gyro;
    public final boolean tilt;
    public final boolean solar;
    public final boolean rtcByCode;

    public Flags(boolean rumble, boolean gyro, boolean tilt, boolean solar, boolean rtcByCode) {
        this.rumble = rumble;
        this.gyro = gyro;
        this.tilt = tilt;
        this.solar = solar;
        this.rtcByCode = rtcByCode;
    }

    /**
     * The instanceof test makes null and other types unequal. The fields are then compared in
     * order, and the method returns false at the first one that differs.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Flags)) {
            return false;
        } else {
            Flags that = (Flags) o;
            if (this.rumble != that.rumble) {
                return false;
            } else if (this.gyro != that.gyro) {
                return false;
            } else if (this.tilt != that.tilt) {
                return false;
            } else if (this.solar != that.solar) {
                return false;
            } else {
                return this.rtcByCode == that.rtcByCode;
            }
        }
    }

    public int hashCode() {
        // Starts from Boolean.hashCode(rumble), which is 1231 for true and 1237 for false,
        // multiplied by 31. It then folds in gyro, tilt and solar through HashCombiner with
        // multiplier 31.
        int result = HashCombiner.combineBoolean(HashCombiner.combineBoolean(HashCombiner.combineBoolean(Boolean.hashCode(this.rumble) * 31, 31, this.gyro), 31, this.tilt), 31, this.solar);
        // rtcByCode's hash is added last without a further multiply. Every field that equals
        // compares feeds the hash, so equal Flags always hash equal.
        return Boolean.hashCode(this.rtcByCode) + result;
    }

    public String toString() {
        return HashCombiner.appendAndClose(new StringBuilder("Flags(rumble=").append(this.rumble).append(", gyro=").append(this.gyro).append(", tilt=")
                .append(this.tilt).append(", solar=").append(this.solar).append(", rtcByCode="), this.rtcByCode, ")");
    }
}
