package app.library

/**
 * Holds only a package name; equality compares that name alone.
 */
internal data class LaunchContext(val packageName: String)
