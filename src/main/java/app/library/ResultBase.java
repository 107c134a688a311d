/*
 * Abstract base type declaring no members, used only as a common supertype.
 */
package app.library;

public abstract class ResultBase {
}
