package app.library

/**
 * Carries deviceId, items, problems and retention maps, plus boolean feature flags.
 */
data class SyncLanManifest(
    val deviceId: String, val items: Map<String, SyncLanStamp>, val problems: Map<String, String>,
    val orphanSaves: Boolean, val orphanRoms: Set<String>, val historyTimes: Boolean,
    val reviewHeartbeat: Boolean, val retentionSupported: Boolean,
    val retention: Map<String, Any?>, val typedContent: Boolean, val profileSaves: Boolean,
) {
    /** The sync session's names for the completeness flag, the problems and the orphan games. */
    val complete: Boolean get() = orphanSaves
    val diagnostics: Map<String, String> get() = problems
    val gamesMissingRestore: Set<String> get() = orphanRoms
}
