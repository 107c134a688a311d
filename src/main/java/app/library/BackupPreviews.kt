package app.library

import app.capture.HistoryRetention

/**
 * History-loss previews of save backup registrations, by save folder name: raised and waiting for
 * the user, approved by the user, or dismissed.
 */
class BackupPreviews {
    val pending = HashMap<String, HistoryRetention>()
    val approved = HashMap<String, HistoryRetention>()
    val dismissed = HashMap<String, HistoryRetention>()

    /** Forgets every preview of [name] once its registration went through. */
    @Synchronized
    fun clear(name: String) {
        pending.remove(name)
        approved.remove(name)
        dismissed.remove(name)
    }
}

/**
 * Retention plans waiting for the user's answer, by key (a save folder name); callers lock the
 * registry itself around [plans].
 */
class RetentionRegistry {
    val plans: MutableMap<String, HistoryRetention> = LinkedHashMap()
}
