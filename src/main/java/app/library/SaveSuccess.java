package app.library;

public final class SaveSuccess extends PreferencesStore {
    public final ExpectedPack expected;
    public final ReleaseAsset artifact;
    public final ReleaseDelta delta;

    /**
     * Bundles the expected pack, the asset to download and, for a delta, the delta; each stored as given.
     */
    public SaveSuccess(ExpectedPack expected, ReleaseAsset artifact, ReleaseDelta delta) {
        this.expected = expected;
        this.artifact = artifact;
        this.delta = delta;
    }

}
