/*
 * Holds a single static mutable map from string keys to integer counts, shared across the whole
 * process.
 */
package app.library;

import java.util.HashMap;

public abstract class ProfileRegistry {
    public static final HashMap<String, Integer> refCounts = new HashMap<>();
}
