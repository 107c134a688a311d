/*
 * Describes a video pack: two version numbers, a notice file, the games with their clips, and the
 * manifest's raw bytes. allEntries flattens the notice and every clip file into one list, and
 * totalSize adds their byte counts to the manifest's own length with overflow checking. The static
 * patterns and region set hold fixed rules for names, SHA-256 hex digests and region codes.
 */
package app.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

import app.util.HashCombiner;

public final class VideoManifest {
    /**
     * Matches runs of lowercase ASCII letters, digits, '_' and '-'.
     */
    public static final Regex NAME_PATTERN = new Regex("[a-z0-9_-]+");
    /**
     * Exactly 64 lowercase hex digits, the text length of a SHA-256 digest.
     */
    public static final Regex SHA256_PATTERN = new Regex("[0-9a-f]{64}");
    /**
     * Fixed set of lowercase region codes, held in a set for membership lookup.
     */
    public static final Set REGIONS = ArraysKt.toSet(new String[]{"us", "jp", "eu", "de", "fr", "sp", "it", "nl", "dk", "cn", "kr", "tw", "au", "ru", "wor", "uk", "se", "ca", "br", "asi", "gr", "hk", "unk"});
    public final long dataVersion;
    public final long catalogDataVersion;
    public final VideoFile notice;
    public final ArrayList<VideoGame> games;
    public final byte[] bytes;

    public VideoManifest(long dataVersion, long catalogDataVersion, VideoFile notice, java.util.List<VideoGame> games, byte[] bytes) {
        this.dataVersion = dataVersion;
        this.catalogDataVersion = catalogDataVersion;
        this.notice = notice;
        this.games = new ArrayList<VideoGame>(games);
        // Unlike games, bytes is kept by reference, so later changes to the caller's array show
        // through here and in equals and hashCode.
        this.bytes = bytes;
    }

    // notice plus the file of every clip of every game
    public final ArrayList<VideoFile> allEntries() {
        // The notice always comes first in the result, even when there are no games.
        List in = CollectionsKt.listOf(this.notice);
        ArrayList dest = new ArrayList();

        for (VideoGame game : (ArrayList<VideoGame>) this.games) {
            ArrayList clips = game.clips;
            // clips is an ArrayList, so collectionSizeOrDefault gives its exact size.
            ArrayList files = new ArrayList(CollectionsKt.collectionSizeOrDefault(clips, 10));

            for (VideoClip clip : (ArrayList<VideoClip>) clips) {
                files.add(clip.getFile());
            }

            CollectionsKt.addAll(dest, files);
        }

        // The result holds the notice, then each game's clip files in game order. For example, two
        // games with 2 and 1 clips give 4 files.
        return (ArrayList<VideoFile>) CollectionsKt.plus(in, dest);
    }

    public final long totalSize() {
        Iterable entries = this.allEntries();
        long total = (long) this.bytes.length;

        for (VideoFile file : (Iterable<VideoFile>) entries) {
            // Math.addExact throws ArithmeticException on long overflow rather than wrapping. A
            // file listed by two clips appears twice in allEntries and is counted twice. For
            // example, a 1000-byte manifest with a 200-byte notice and one 5000-byte clip totals
            // 6200.
            total = Math.addExact(total, file.getBytes());
        }

        return total;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof VideoManifest)) {
            return false;
        } else {
            VideoManifest that = (VideoManifest) o;
            if (this.dataVersion != that.dataVersion) {
                return false;
            } else if (this.catalogDataVersion != that.catalogDataVersion) {
                return false;
            } else if (!this.notice.equals(that.notice)) {
                return false;
            } else if (!this.games.equals(that.games)) {
                return false;
            } else {
                // The arrays are compared by content, so two separately read copies of the same
                // manifest bytes compare equal.
                return Arrays.equals(this.bytes, that.bytes);
            }
        }
    }

    public int hashCode() {
        int result = HashCombiner.combineLong(Long.hashCode(this.dataVersion) * 31, this.catalogDataVersion, 31);
        result = (this.notice.hashCode() + result) * 31;
        result = (this.games.hashCode() + result) * 31;
        // Arrays.hashCode also works on content, which keeps the hash consistent with the content
        // comparison in equals.
        return Arrays.hashCode(this.bytes) + result;
    }

    public String toString() {
        // Arrays.toString prints every byte, for example "[1, 2, 3]", so the text grows with the
        // manifest size.
        String contentToString = Arrays.toString(this.bytes);
        return "VideoManifest(dataVersion=" + this.dataVersion + ", catalogDataVersion=" + this.catalogDataVersion + ", notice=" + this.notice + ", games=" + this.games + ", bytes=" + contentToString + ")";
    }
}
