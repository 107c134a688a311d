package app.library;

public final class DataSourceResult extends FileNames {
    public final AcceptDecision decision;

    /**
     * Result variant wrapping the import decision reached while reading the manifest, stored as given.
     */
    public DataSourceResult(AcceptDecision decision) {
        this.decision = decision;
    }

}
