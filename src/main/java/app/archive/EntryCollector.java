package app.archive;

import org.apache.commons.compress.archivers.zip.ZipFile;

/** Appends a method configuration to a list (kind 0) or hands a zip entry to a zip file. */
public final class EntryCollector implements java.util.function.Consumer {
    public final int kind;
    public final Object target;

    public EntryCollector(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        // Kind 0 appends to the end of a LinkedList, keeping arrival order; any other kind
        // forwards the entry to ZipFile.a.
        switch (kind) {
            case 0:
                ((java.util.LinkedList) target).addLast((org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration) value);
                return;
            default:
                ZipFile.a((ZipFile) target, (org.apache.commons.compress.archivers.zip.ZipArchiveEntry) value);
                return;
        }
    }
}
