/*
 * Value holder for a shot's width and height plus a format code, with equals, hashCode and
 * toString all built from the same three fields.
 */
package app.capture;

public final class ShotSpec {
    public final int width;
    public final int height;
    public final int format;

    public ShotSpec(int width, int height) {
        this.width = width;
        this.height = height;
        // The constructor takes no format, so every instance gets format 1 and two specs can
        // differ only in width or height.
        this.format = 1;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShotSpec)) return false;
        ShotSpec f = (ShotSpec) o;
        return width == f.width && height == f.height && format == f.format;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(width) * 31;
        hash = app.util.TextKt.hashMixInt(height, hash, 31);
        return Integer.hashCode(format) + hash;
    }

    @Override
    public final String toString() {
        return "ShotSpec(width=" + width + ", height=" + height + ", format=" + format + ")";
    }
}
