/*
 * Wraps a package name in a value type compared by content.
 */
package app.library

data class LaunchContext(val packageName: String)
