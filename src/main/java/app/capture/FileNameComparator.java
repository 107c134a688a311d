/*
 * Orders File objects by getName() through Kotlin's compareValues, so only the last path element
 * counts and parent directories are ignored; anything other than a File fails the cast.
 */
package app.capture;

import java.io.File;

import kotlin.comparisons.ComparisonsKt;

/** Orders files by name. */
public final class FileNameComparator implements java.util.Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((File) a).getName(), ((File) b).getName());
    }
}
