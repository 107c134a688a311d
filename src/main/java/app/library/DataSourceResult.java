package app.library;

public final class DataSourceResult extends FileNames {
    public final DataSource source;

    /**
     * Result variant wrapping a single data source, stored as given.
     */
    public DataSourceResult(DataSource source) {
        this.source = source;
    }

}
