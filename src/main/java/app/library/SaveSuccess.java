package app.library;

public final class SaveSuccess extends PreferencesStore {
    public final ExpectedFullPack pack;
    public final ReleaseAsset asset;
    public final ReleaseDelta delta;

    /**
     * Bundles the pack, asset and delta of one successful save, each stored as given.
     */
    public SaveSuccess(ExpectedFullPack pack, ReleaseAsset asset, ReleaseDelta delta) {
        this.pack = pack;
        this.asset = asset;
        this.delta = delta;
    }

}
