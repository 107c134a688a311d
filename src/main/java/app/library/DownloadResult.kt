package app.library

/**
 * Outcome of installing a pack or an update: ProgressPair on success, StringError with the reason
 * otherwise. Java subclasses extend it, so it is abstract rather than sealed.
 */
abstract class DownloadResult
