/*
 * Immutable layout metrics, a width, a height, two offsets and a scale, compared by value.
 */
package app.cheats;

public final class PlateMetrics {
    public final float wide;
    public final float tall;
    public final float dx;
    public final float dy;
    public final float scale;

    public PlateMetrics(float wide, float tall, float dx, float dy, float scale) {
        this.wide = wide;
        this.tall = tall;
        this.dx = dx;
        this.dy = dy;
        this.scale = scale;
    }

    public final float topInset() {
        // Half the height minus 320: tall 800 gives 80, tall 640 gives 0, and anything shorter
        // gives a negative inset.
        return tall * 0.5f - 320.0f;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlateMetrics)) {
            return false;
        }
        PlateMetrics o = (PlateMetrics) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with the Float.hashCode used below.
        if (Float.compare(this.wide, o.wide) != 0) {
            return false;
        }
        if (Float.compare(this.tall, o.tall) != 0) {
            return false;
        }
        if (Float.compare(this.dx, o.dx) != 0) {
            return false;
        }
        if (Float.compare(this.dy, o.dy) != 0) {
            return false;
        }
        return Float.compare(this.scale, o.scale) == 0;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold over the five fields in declaration order.
        return (((((Float.hashCode(wide) * 31 + Float.hashCode(tall)) * 31 + Float.hashCode(dx)) * 31 + Float.hashCode(dy)) * 31) + Float.hashCode(scale));
    }

    @Override
    public final String toString() {
        return "PlateMetrics(wide=" + wide + ", tall=" + tall + ", dx=" + dx + ", dy=" + dy + ", scale=" + scale + ")";
    }
}
