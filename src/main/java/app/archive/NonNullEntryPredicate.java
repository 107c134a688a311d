package app.archive;

/** Keeps the non-null 7z entries. */
public final class NonNullEntryPredicate implements java.util.function.Predicate {
    @Override
    public final boolean test(Object entry) {
        // Any non-null object passes; its type is not checked.
        return entry != null;
    }
}
