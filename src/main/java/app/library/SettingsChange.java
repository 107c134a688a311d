/*
 * Scan change variant that carries one ReleaseAsset as its change.
 */
package app.library;

public final class SettingsChange extends ScanChange {

    public final ReleaseAsset change;

    public SettingsChange(ReleaseAsset changeVar) {
        this.change = changeVar;
    }
}
