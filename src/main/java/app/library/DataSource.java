/*
 * Abstract base type with no members, extended by variants such as FileResult.
 */
package app.library;

public abstract class DataSource {
}
