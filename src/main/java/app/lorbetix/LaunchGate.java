/*
 * Value type pairing a core key, platform, LaunchDescription and reason text. The route it reports
 * is not stored but read from LaunchRoute.SESSION, which hashCode and toString both include.
 */
package app.lorbetix;

import app.util.TextKt;

/** 启动门：路由恒为 SESSION。 */
public final class LaunchGate {
    public final String coreKey;
    public final String platform;
    public final LaunchDescription description;
    public final String reason;

    /**
     * All four fields must be non-null, as equals and hashCode call methods on them.
     */
    public LaunchGate(String coreKey, String platform, LaunchDescription description, String reason) {
        LaunchRoute route = LaunchRoute.SESSION;
        this.coreKey = coreKey;
        this.platform = platform;
        this.description = description;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LaunchGate)) {
            return false;
        }
        LaunchGate other = (LaunchGate) o;
        LaunchRoute route = LaunchRoute.SESSION;
        // Route is not compared, since it is the same constant on every instance.
        if (!coreKey.equals(other.coreKey)) {
            return false;
        }
        if (!platform.equals(other.platform)) {
            return false;
        }
        // Delegates to LaunchDescription.equals, which compares all nine of its fields.
        if (!description.equals(other.description)) {
            return false;
        }
        if (!reason.equals(other.reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Enum hashCode is the object's identity hash, so this value is only stable within one
        // run.
        int result = LaunchRoute.SESSION.hashCode() * 31;
        result = TextKt.hashMixString(coreKey, result, 31);
        result = TextKt.hashMixString(platform, result, 31);
        result = (description.hashCode() + result) * 31;
        return reason.hashCode() + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("LaunchGate(route=").append(LaunchRoute.SESSION).append(", coreKey=")
                .append(coreKey).append(", platform=").append(platform).append(", description=").append(description)
                .append(", reason=");
        return TextKt.appendBothStrings(reason, ")", builder);
    }
}
