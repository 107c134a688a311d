/*
 * Immutable frame-rate sample whose equality, hash and text all cover both fields.
 */
package app.cheats;

/** What the overlay prints: the frame rate and its integral rate. */
public final class FpsReading {

    public final float fps;
    public final int   rate;

    public FpsReading(float fps, int rate) {
        this.fps  = fps;
        this.rate = rate;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FpsReading)) return false;
        FpsReading other = (FpsReading) o;
        // Float.compare treats NaN as equal to NaN and keeps 0.0f apart from -0.0f, unlike ==.
        if (Float.compare(fps, other.fps) != 0) return false;
        return rate == other.rate;
    }

    @Override
    public final int hashCode() {
        // For fps 0.0f and rate 60 the hash is 0 * 31 + 60 = 60.
        int result = Float.hashCode(fps) * 31;
        return Integer.hashCode(rate) + result;
    }

    @Override
    public final String toString() {
        return "FpsReading(fps=" + fps + ", rate=" + rate + ")";
    }
}
