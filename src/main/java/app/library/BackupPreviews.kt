package app.library

import app.capture.HistoryRetention

/**
 * History-loss previews of save backup registrations, by save folder name: raised and waiting for
 * the user, approved by the user, or dismissed.
 */
class BackupPreviews {
    val pending = LinkedHashMap<String, HistoryRetention>()
    val approved = HashMap<String, HistoryRetention>()
    val dismissed = HashMap<String, HistoryRetention>()

    /** The previews waiting for the user, keyed by save. */
    val plans: LinkedHashMap<String, HistoryRetention> get() = pending

    /** Forgets every preview of [name] once its registration went through. */
    @Synchronized
    fun clear(name: String) {
        pending.remove(name)
        approved.remove(name)
        dismissed.remove(name)
    }
}
