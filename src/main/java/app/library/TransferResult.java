package app.library;

/**
 * Abstract base with no members. IndexedLabel and OptionalRange extend it.
 */
public abstract class TransferResult {
}
