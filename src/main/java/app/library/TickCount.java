package app.library;

/**
 * Wrapper for a long tick count. Equality and hashing depend only on that value, and no toString
 * override is defined.
 */
public final class TickCount {
    public final long ticks;

    public TickCount(long ticks) {
        this.ticks = ticks;
    }

    @Override
    public boolean equals(Object other) {
        // Also covers null and other types, which are never equal.
        return other instanceof TickCount && ((TickCount) other).ticks == this.ticks;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.ticks);
    }
}
