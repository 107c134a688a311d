package app.archive;

/**
 * Kind 0 tests whether the captured object is an instance of the given class; otherwise the
 * given string is compared with the captured one, ignoring case.
 */
public final class MatchPredicate implements java.util.function.Predicate {
    public final int kind;
    public final Object operand;

    public MatchPredicate(int kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                // The tested value must be a Class here; any other type throws ClassCastException.
                return ((Class) value).isInstance(operand);
            default:
                // Both value and operand are cast to String; a null value throws
                // NullPointerException.
                return ((String) value).equalsIgnoreCase((String) operand);
        }
    }
}
