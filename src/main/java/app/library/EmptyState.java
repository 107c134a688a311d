/*
 * A MatchState subclass with no fields of its own, offered as the shared EMPTY instance.
 */
package app.library;

public final class EmptyState extends MatchState {
    public static final EmptyState EMPTY = new EmptyState();
}
