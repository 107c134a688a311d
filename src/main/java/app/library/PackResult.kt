package app.library

/** Which catalog version a pack entry resolved to: found, or rejected with a reason. */
abstract class PackResult
