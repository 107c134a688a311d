/*
 * Library-open outcome that carries the DatabaseProblem given at construction as its reason.
 */
package app.library;

public final class CancelResult extends LibraryOpenResult {
    public final DatabaseProblem reason;

    public CancelResult(DatabaseProblem reason) {
        this.reason = reason;
    }
}
