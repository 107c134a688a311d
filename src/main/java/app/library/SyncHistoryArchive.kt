package app.library

/**
 * 同步档案。
 * - [history]：同步历史。
 * - [contents]：各内容的数据字节。
 */
data class SyncHistoryArchive(
    val history: SyncHistory,
    val contents: Map<String, SyncUnit>,
    /** 各内容的选择设定；缺省为空。 */
    val choices: Map<String, SyncHistoryChoice> = emptyMap(),
) {
    /**
     * Replaces history and contents; the existing choices map is carried over unchanged.
     */
    fun copyWith(history: SyncHistory, contents: Map<String, SyncUnit>): SyncHistoryArchive =
        copy(history = history, contents = contents)
}

/** The sync job's name for a history archive. */
typealias SyncHistorySnapshot = SyncHistoryArchive
