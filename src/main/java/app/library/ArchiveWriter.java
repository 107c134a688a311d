/*
 * Holds the mutable state of one zip archive being written: the target file, the open
 * ZipOutputStream, the entry and source lists, a count of items written, a closed flag and two
 * path sets. The constructor stores the given objects and starts the count at 0, the flag at false
 * and both sets empty.
 */
package app.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipOutputStream;

public final class ArchiveWriter {
    public final File target;
    public final ZipOutputStream zip;
    public final ArrayList entries;
    public final ArrayList sources;
    public int written;
    public final Set seenPaths;
    public boolean closed;
    public final Set dirPaths;

    public ArchiveWriter(File target, ZipOutputStream zip, ArrayList entries, ArrayList sources) {
        super();
        this.target = target;
        this.zip = zip;
        this.entries = entries;
        this.sources = sources;
        this.written = 0;
        this.seenPaths = (Set) (new HashSet());
        this.closed = false;
        // A LinkedHashSet, unlike the HashSet in seenPaths, keeps directory paths in the order
        // they were first added.
        this.dirPaths = (Set) (new LinkedHashSet());
    }

}
