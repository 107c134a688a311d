package app.library;

/**
 * A HoldCodec result with no fields or behaviour of its own.
 */
public final class NoopResult extends HoldCodec {}
