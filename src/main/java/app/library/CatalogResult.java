package app.library;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class CatalogResult extends FileNames {
    public final long dataVersion;
    public final ArrayList entries;
    public final LinkedHashSet names;

    /**
     * names is a LinkedHashSet, so it keeps first-insertion order and holds no duplicates.
     */
    public CatalogResult(long dataVersion, ArrayList entries, LinkedHashSet names) {
        this.dataVersion = dataVersion;
        this.entries = entries;
        this.names = names;
    }

}
