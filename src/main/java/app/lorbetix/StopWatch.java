/*
 * Accumulates running time across pauses. startedAt is null while paused, and a clock reading
 * earlier than startedAt counts as no time.
 */
package app.lorbetix;

public final class StopWatch {
    public long accumulated;

    public Long startedAt;

    public final long elapsedAt(long now) {
        // Example: accumulated 500, startedAt 1000 and now 1300 give 800.
        long since = startedAt != null && now >= startedAt ? now - startedAt : 0L;
        return accumulated + since;
    }

    public final void pause(long now) {
        if (startedAt != null) {
            long since = startedAt;
            if (now >= since) accumulated += now - since;
            startedAt = null;
        }
    }
}
