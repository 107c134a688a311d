/*
 * Result with an ok flag and three untyped slots. It is built either as a greeting result (tag,
 * state bytes, detail text) or as a scan step (probe, progress step, updater). The typed getters
 * read the slots back and return null when a slot holds another type.
 */
package app.library;

import app.bridge.ScanProbe;

public final class Outcome {
    /**
     * Both shared constants have every slot null, so all their getters return null and only ok
     * tells them apart.
     */
    public static final Outcome FLAG_ON = new Outcome(null, true, null, null);
    public static final Outcome FLAG_OFF = new Outcome(null, false, null, null);
    // Greeting results: nothing read (failed or closed) is refused; unknown traffic, nothing consumed, goes on.
    public static final Outcome NONE = FLAG_OFF;
    public static final Outcome Empty = FLAG_OFF;
    /**
     * Unknown is the very object FLAG_ON is, so a reference comparison can't tell the two apart.
     */
    public static final Outcome Unknown = FLAG_ON;
    public final boolean ok;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * resolvedTag goes to first, state to second and detail to third, which are the slots getPort,
     * getPrefix and getLabel read.
     */
    public Outcome(Integer resolvedTag, boolean ok, byte[] state, String detail) {
        this.first = resolvedTag;
        this.ok = ok;
        this.second = state;
        this.third = detail;
    }

    public Outcome(boolean ok, ScanProbe first, ScanProgressStep second, ProgressUpdater third) {
        this.ok = ok;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** Greeting view: the announced port, the consumed prefix bytes, the peer's label. */
    public Integer getPort() {
        // instanceof is false for null, so an absent tag also gives null. An Outcome from the
        // scan-step constructor gives null here too, because first holds a ScanProbe.
        return first instanceof Integer ? (Integer) first : null;
    }

    public byte[] getPrefix() {
        return second instanceof byte[] ? (byte[]) second : null;
    }

    public String getLabel() {
        return third instanceof String ? (String) third : null;
    }

    public boolean getAccepted() {
        return ok;
    }
}
