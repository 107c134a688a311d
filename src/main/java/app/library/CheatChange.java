/*
 * Scan change variant that carries one ReleaseAsset as its change.
 */
package app.library;

public final class CheatChange extends ScanChange {

    public final ReleaseAsset change;

    public CheatChange(ReleaseAsset change) {
        this.change = change;
    }
}
