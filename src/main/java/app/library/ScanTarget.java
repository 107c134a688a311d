/*
 * Plain holder for one scan target: a path, a name, a FileStamp kind and a deferred Function0 for
 * options. It keeps Object's identity-based equals.
 */
package app.library;

import app.language.FileStamp;
import kotlin.jvm.functions.Function0;

public final class ScanTarget {
    public final String path;
    public final String name;
    public final FileStamp kind;
    public final Function0<?> options;

    public ScanTarget(String path, String name, FileStamp kind, Function0<?> options) {
        this.path = path;
        this.name = name;
        this.kind = kind;
        this.options = options;
    }
}
