/*
 * Session-open outcome that carries one DatabaseProblem in its link field.
 */
package app.library;

public final class LinkChangeError extends SessionOpenResult {
    public final DatabaseProblem link;

    public LinkChangeError(DatabaseProblem link) {
        this.link = link;
    }
}
