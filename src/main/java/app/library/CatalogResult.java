package app.library;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.Pair;

public final class CatalogResult extends FileNames {
    public final long totalBytes;
    public final ArrayList<Pair<String, File>> files;
    public final LinkedHashSet<String> paths;

    /**
     * paths is a LinkedHashSet, so it keeps first-insertion order and holds no duplicates.
     */
    public CatalogResult(long totalBytes, ArrayList<Pair<String, File>> files, LinkedHashSet<String> paths) {
        this.totalBytes = totalBytes;
        this.files = files;
        this.paths = paths;
    }

}
