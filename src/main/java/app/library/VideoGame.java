/*
 * Game record made of an id, a default clip id and a list of clips, with value equality and getter
 * aliases for the clip chooser. The clip list is copied at construction, so later changes to the
 * caller's list don't show here.
 */
package app.library;

import java.util.ArrayList;

import app.util.HashCombiner;

public final class VideoGame {
    public final long id;
    public final String defaultClip;
    public final ArrayList clips;

    public VideoGame(long id, String defaultClip, java.util.List clips) {
        this.id = id;
        this.defaultClip = defaultClip;
        // The copy is taken here; the ArrayList copy constructor throws NullPointerException if
        // clips is null.
        this.clips = new ArrayList(clips);
    }

    /** The clips under the names the clip chooser reads. */
    @SuppressWarnings("unchecked")
    public java.util.List<VideoClip> getVariants() {
        // Unchecked cast with no element check, returning the stored list itself rather than a
        // copy.
        return (java.util.List<VideoClip>) this.clips;
    }

    public String getDefaultVariantId() {
        return this.defaultClip;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof VideoGame)) {
            return false;
        } else {
            VideoGame that = (VideoGame) o;
            if (this.id != that.id) {
                return false;
            } else if (!this.defaultClip.equals(that.defaultClip)) {
                return false;
            } else {
                return this.clips.equals(that.clips);
            }
        }
    }

    public int hashCode() {
        // The id's hash is multiplied by 31, defaultClip is folded in through HashCombiner, and
        // the list hash is added last. List hashing and list equality both depend on element
        // order, so the same clips in another order give a different game.
        int result = Long.hashCode(this.id) * 31;
        result = HashCombiner.combineString(this.defaultClip, result, 31);
        return this.clips.hashCode() + result;
    }

    public String toString() {
        return "VideoGame(id=" + this.id + ", defaultClip=" + this.defaultClip + ", clips=" + this.clips + ")";
    }
}
