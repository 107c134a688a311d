package app.bridge

/** Outcome of resolving a captured slot load. */
abstract class LoadState
