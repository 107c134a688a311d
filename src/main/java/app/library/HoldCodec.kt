package app.library

/**
 * Outcome of one download: ReadyState2 (the verified file), CancelledTransfer, InterruptedTransfer
 * or FailedResult. Java subclasses extend it, so it is abstract rather than sealed.
 */
abstract class HoldCodec
