/*
 * Immutable summary of one library scan. It records whether this was the first scan, counts of
 * cartridges, added, removed, unreadable and non-game files, the folders that were absent or hit
 * read errors, and whether a media pack was missing. Equality covers all nine fields, with the
 * lists compared element by element. hashCode mixes the same fields in declaration order, so equal
 * notices hash alike.
 */
package app.library;

import java.util.ArrayList;

import app.util.TextKt;

public final class ScanNotice {
    public final boolean firstScan;
    public final int cartridges;
    public final int added;
    public final int removedFiles;
    public final int unreadable;
    public final int nonGames;
    public final ArrayList absentFolders;
    public final ArrayList readErrorFolders;
    public final boolean mediaPackMissing;

    /**
     * Arguments follow declaration order: the first-scan flag, then the five counts (cartridges,
     * added, removedFiles, unreadable, nonGames), then the two folder lists, with the media-pack
     * flag last.
     */
    public ScanNotice(boolean z, int i, int i2, int i3, int i4, int i5, ArrayList arrayList, ArrayList arrayList2, boolean z2) {
        this.firstScan = z;
        this.cartridges = i;
        this.added = i2;
        this.removedFiles = i3;
        this.unreadable = i4;
        this.nonGames = i5;
        this.absentFolders = arrayList;
        this.readErrorFolders = arrayList2;
        this.mediaPackMissing = z2;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScanNotice)) {
            return false;
        }
        ScanNotice scanNotice = (ScanNotice) other;
        return this.firstScan == scanNotice.firstScan && this.cartridges == scanNotice.cartridges && this.added == scanNotice.added && this.removedFiles == scanNotice.removedFiles && this.unreadable == scanNotice.unreadable && this.nonGames == scanNotice.nonGames && this.absentFolders.equals(scanNotice.absentFolders) && this.readErrorFolders.equals(scanNotice.readErrorFolders) && this.mediaPackMissing == scanNotice.mediaPackMissing;
    }

    @Override
    public final int hashCode() {
        // Starts from firstScan × 31 and mixes in each later field with a multiplier of 31 through
        // helper calls. Any field hashed here must also be compared in equals, or two equal
        // notices could hash differently.
        return Boolean.hashCode(this.mediaPackMissing) + ((this.readErrorFolders.hashCode() + ((this.absentFolders.hashCode() + TextKt.hashMixInt(this.nonGames, TextKt.hashMixInt(this.unreadable, TextKt.hashMixInt(this.removedFiles, TextKt.hashMixInt(this.added, TextKt.hashMixInt(this.cartridges, Boolean.hashCode(this.firstScan) * 31, 31), 31), 31), 31), 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        boolean z = this.firstScan;
        int i = this.cartridges;
        int i2 = this.added;
        int i3 = this.removedFiles;
        int i4 = this.unreadable;
        int i5 = this.nonGames;
        ArrayList arrayList = this.absentFolders;
        ArrayList arrayList2 = this.readErrorFolders;
        boolean z2 = this.mediaPackMissing;
        StringBuilder sb = new StringBuilder("ScanNotice(firstScan=");
        sb.append(z);
        sb.append(", cartridges=");
        sb.append(i);
        sb.append(", added=");
        sb.append(i2);
        sb.append(", removedFiles=");
        sb.append(i3);
        sb.append(", unreadable=");
        sb.append(i4);
        sb.append(", nonGames=");
        sb.append(i5);
        sb.append(", absentFolders=");
        sb.append(arrayList);
        sb.append(", readErrorFolders=");
        sb.append(arrayList2);
        sb.append(", mediaPackMissing=");
        // A helper appends the media-pack flag and the closing parenthesis to finish the text.
        return TextKt.appendBoolThenString(sb, z2, ")");
    }
}
