package app.language;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A file path and its display name (the file name, or the whole path if it has none). */
public final class FileRef {
    public final Path path;
    public final String name;

    public FileRef(Path path) {
        this.path = path;
        Path fileName = path.getFileName();
        // getFileName() is null for a root such as "/", so the whole path becomes the name.
        this.name = fileName == null ? path.toString() : fileName.toString();
    }

    /** Reads the file's size and modification time. */
    public final FileStamp stamp() throws IOException {
        // Both calls throw if the file is missing. toMillis drops sub-millisecond precision.
        return new FileStamp(Files.size(this.path), Files.getLastModifiedTime(this.path).toMillis());
    }
}
