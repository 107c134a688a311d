/*
 * FileNames variant with no fields, so every instance carries the same information.
 */
package app.library;

public final class EmptyResult extends FileNames {
}
