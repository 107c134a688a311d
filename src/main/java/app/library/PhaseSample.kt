/*
 * Holds a phase name with a mutable payload and an optional timestamp.
 */
package app.library

internal class PhaseSample(
    val phase: String,
    var payload: Any?,
    val timestamp: Long?,
)
