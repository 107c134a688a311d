package app.library

data class SyncHistoryGroup(val saveBasename: String, val sourceDevice: String, val purpose: String) {
    /** The codec's names for [saveBasename] and [sourceDevice]. */
    val sha1: String get() = saveBasename
    val source: String get() = sourceDevice

    /**
     * Construction throws unless basename is 40 lowercase hex chars, device is nonblank and
     * purpose is listed.
     */
    /** The group's purpose under the name the WebDAV history code reads. */
    val kind: String get() = purpose

    init {
        require(saveBasename.matches(Regex("[0-9a-f]{40}")))
        require(sourceDevice.isNotBlank())
        require(purpose in validPurposes)
    }

    companion object {
        val validPurposes = setOf(
            "session-start", "progress-replaced", "quick-replaced",
            "slot1-replaced", "slot2-replaced", "slot3-replaced",
            "slot4-replaced", "quick-prev", "undo",
        )
    }
}
