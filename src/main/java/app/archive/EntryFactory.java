package app.archive;

import java.util.LinkedList;

/** Creates a new 7z entry (kind 0) or an empty list, whatever the input. */
public final class EntryFactory implements java.util.function.Function {
    public final int kind;

    public EntryFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        // The input is never read; each call returns a new object, so results are never shared.
        switch (kind) {
            case 0:
                return new org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry();
            default:
                return new LinkedList();
        }
    }
}
