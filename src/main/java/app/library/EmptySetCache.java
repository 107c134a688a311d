/*
 * Holds one volatile set of strings, starting as Kotlin's shared empty set, which any code can
 * replace.
 */
package app.library;

public abstract class EmptySetCache {
    public static volatile java.util.Set<String> cache = (java.util.Set) kotlin.collections.EmptySet.INSTANCE;
}
