/*
 * Immutable value holding a readable flag, a write time in seconds and a shot string.
 */
package app.library

internal data class ContainerFace(val readable: Boolean, val writtenAtSec: Long, val shot: String)
