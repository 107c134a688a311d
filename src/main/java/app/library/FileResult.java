/*
 * DataSource variant that wraps a single File, stored as given.
 */
package app.library;

import java.io.File;

public final class FileResult extends DataSource {
    public final File file;

    public FileResult(File file) {
        this.file = file;
    }

}
