package app.library;

import java.util.HashSet;
import java.util.Map;

/**
 * Follows links from one id to the id it maps to. {@link #resolve} walks a chain of links
 * to its end.
 */
public final class LinkResolver {

    /** id → the id it links to (a {@link Map}). */
    public final Object map;

    /** When off, every id resolves to itself. */
    public final boolean enabled;

    public LinkResolver(boolean enabled, Object map) {
        this.map = map;
        this.enabled = enabled;
    }

    /** The redirect form: old id → new id. */
    public LinkResolver(boolean enabled, Map<Long, Long> map) {
        this((boolean) enabled, (Object) map);
    }

    /**
     * The end of the chain. Cycle-safe: if the links loop, the id resolves to itself.
     */
    public long resolve(long cartId) {
        if (!enabled) {
            return cartId;
        }
        // Cycle guard: bail to self if links loop.
        java.util.Set<Long> seen = new HashSet<>();
        long current = cartId;
        for (;;) {
            // A missing key ends the chain, so an id with no link resolves to itself.
            final Long next = (Long) ((Map) map).get(current);
            if (next == null) {
                return current;
            }
            // This is checked only after a link is found, so the end of a chain is returned even
            // though it was never added to the set.
            if (!seen.add(current)) {
                return cartId;
            }
            current = next;
        }
    }
}
