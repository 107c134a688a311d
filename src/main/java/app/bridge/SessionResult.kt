/*
 * Holds the outcome of opening a session. toString prints all eight fields, nullable ones as null,
 * under the name Result rather than SessionResult.
 */
package app.bridge

import app.library.TickCount

/** Outcome of opening a session. */
internal data class SessionResult(
    val sessionId: String?,
    val romId: String,
    val fresh: Boolean,
    val reason: String?,
    val timeMs: Long?,
    val detail: String?,
    val changes: String?,
    val hostToken: TickCount?
) {
    override fun toString(): String =
        "Result(sessionId=$sessionId, romId=$romId, fresh=$fresh, reason=$reason, timeMs=$timeMs" +
            ", detail=$detail, changes=$changes, hostToken=$hostToken)"
}
