package app.library

import java.security.MessageDigest
import org.json.JSONObject

/**
 * One synced entry: a key, an optional payload and its revision.
 */
data class SyncUserRecord(val key: SyncUserKey, val payload: String?, val revision: SyncRevision) {
    /** The revision plus a SHA-256 hex digest of the payload, or null when there is no payload. */
    fun digestRecord(): SyncValue {
        val rev = revision
        val content = payload?.let { stored ->
            // Custom cheats are hashed without their modified_at field.
            val identityBytes =
                if (key.scope == "custom-cheat") JSONObject(stored).apply { remove("modified_at") }.toString()
                else stored
            // toByteArray() encodes as UTF-8. Each digest byte becomes two lowercase hex digits,
            // which gives 64 characters.
            MessageDigest.getInstance("SHA-256").digest(identityBytes.toByteArray()).joinToString("") { "%02x".format(it) }
        }
        return SyncValue(content, rev)
    }

    /** The sync session's name for [digestRecord]. */
    fun stamp(): SyncValue = digestRecord()
}

typealias EntryValue = SyncUserRecord
