package app.library;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Only the FileTask argument is kept.
 */
public final class SaveDirectory {
    public final FileTask source;

    public SaveDirectory(File file, LinkedHashMap linkedHashMap, FileTask fileTask) {
        this.source = fileTask;
    }
}
