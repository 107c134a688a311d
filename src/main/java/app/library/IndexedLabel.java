/*
 * TransferResult that carries a text label together with two integers.
 */
package app.library;

public final class IndexedLabel extends TransferResult {
    public final int major;
    public final int minor;
    public final String label;

    /**
     * The label comes first in the argument list, followed by major and then minor.
     */
    public IndexedLabel(String str, int i, int i2) {
        this.major = i;
        this.minor = i2;
        this.label = str;
    }
}
