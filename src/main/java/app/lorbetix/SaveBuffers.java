/*
 * Mutable pair of byte arrays, both null until a caller assigns them.
 */
package app.lorbetix;

public final class SaveBuffers {
    public byte[] keyBytes;

    public byte[] valueBytes;
}
