/*
 * Value pair of a minimum and a maximum byte count. The constructor accepts any two ints, so
 * nothing checks that minBytes is at most maxBytes.
 */
package app.capture;

public final class StateBudget {
    public final int minBytes;
    public final int maxBytes;

    public StateBudget(int minBytes, int maxBytes) {
        this.minBytes = minBytes;
        this.maxBytes = maxBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StateBudget)) return false;
        StateBudget h = (StateBudget) o;
        return minBytes == h.minBytes && maxBytes == h.maxBytes;
    }

    @Override
    public final int hashCode() {
        // Combines as 31 times the first plus the second, e.g. (1, 2) gives 31 + 2 = 33.
        int hash = Integer.hashCode(minBytes) * 31;
        return Integer.hashCode(maxBytes) + hash;
    }

    @Override
    public final String toString() {
        return "StateBudget(minBytes=" + minBytes + ", maxBytes=" + maxBytes + ")";
    }
}
