/*
 * Immutable size and modification time; two stamps are equal only when both numbers match.
 */
package app.language;

/** A file's size and modification time, enough to tell two reads of it apart. */
public final class FileStamp {
    public final long size;
    public final long modifiedAtMillis;

    public FileStamp(long size, long modifiedAtMillis) {
        this.size = size;
        this.modifiedAtMillis = modifiedAtMillis;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileStamp)) return false;
        FileStamp other = (FileStamp) o;
        if (size != other.size) return false;
        return modifiedAtMillis == other.modifiedAtMillis;
    }

    @Override
    public final int hashCode() {
        // For size 100 and modifiedAtMillis 5 the hash is 100 * 31 + 5 = 3105, since Long.hashCode
        // of a small non-negative long is the value itself.
        int result = Long.hashCode(size) * 31;
        return Long.hashCode(modifiedAtMillis) + result;
    }

    @Override
    public final String toString() {
        return "FileStamp(size=" + size + ", modifiedAtMillis=" + modifiedAtMillis + ")";
    }
}
