/*
 * Keeps only the FileCheck passed as its third argument.
 */
package app.library;

import java.io.File;
import java.util.LinkedHashMap;

public final class SaveDirectory {
    public final FileCheck source;

    public SaveDirectory(File file, LinkedHashMap linkedHashMap, FileCheck fileTask) {
        this.source = fileTask;
    }
}
