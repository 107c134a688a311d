package app.library;

public abstract class EmptySetCache {
    /**
     * Starts as Kotlin's empty set; volatile so a replacement is seen by every thread.
     */
    public static volatile Object cache = kotlin.collections.EmptySet.INSTANCE;
}
