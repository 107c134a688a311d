package app.cheats;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Which rewind cue is inside its window, if any.
 *
 * <p>The per-cue windows are fixed: {@link Cue#FOCUS FOCUS} and {@link Cue#ADJUST ADJUST} last
 * 60, {@link Cue#DENY DENY} lasts 200.
 */
public final class RewindTimer {

    /**
     * Built once at class load. FOCUS and ADJUST share this map and DENY sits in its own, so a
     * cue's duration must be read from the map that holds it.
     */
    public static final Object cueDurations;
    public static final Map denyDurations;
    public Cue mode;
    public boolean active;
    public final HashMap pendingByKey = new HashMap<>();
    public final HashMap cacheByKey = new HashMap<>();

    static {
        // Durations are boxed as Long values, so lookups return Long, not Integer.
        Pair[] pairs = new Pair[2];
        pairs[0] = new Pair<>(Cue.FOCUS, 60L);
        pairs[1] = new Pair<>(Cue.ADJUST, 60L);
        cueDurations = MapsKt.mapOf(pairs);
        denyDurations = MapsKt.mapOf(new Pair<>(Cue.DENY, 200L));
    }
}
