/*
 * Serves two SaveStore operations, selected by kind. Kind 0 turns a session id and an exception
 * into a JSON error report. Any other kind records a prepared HistoryRetention in
 * owner.activeSessions and returns Unit.
 */
package app.library

import app.capture.HistoryRetention
import org.json.JSONObject

class Callback(val owner: SaveStore, val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val sessionId = p1 as String
                val cause = p2 as Exception
                // When the session is not found, names stay null and both name fields are written
                // as empty strings.
                val path = owner.host.sessionStore.find(sessionId)
                val names = path?.let { session ->
                    val romSha1Hex = FileNames.hexOf(session.sha1)
                    owner.resolveNames(romSha1Hex, owner.findLatestRecord(romSha1Hex), null)
                }
                val nameZh = names?.first
                val nameEn = names?.second
                return JSONObject()
                    .put("session_id", sessionId)
                    .put("name_zh", nameZh ?: "")
                    .put("name_en", nameEn ?: "")
                    .put("time", owner.formatDate(owner.clock.epochMillis()))
                    .put("reason", cause.message)
                    .toString()
            }
            else -> {
                val sessionId = p1 as String
                val prepared = p2 as HistoryRetention
                owner.activeSessions.put(sessionId, prepared)
                return Unit
            }
        }
    }
}
