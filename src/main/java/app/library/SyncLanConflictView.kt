package app.library

/** 局域网同步冲突的两侧视图。 */
 data class SyncLanConflictView(
    val first: SyncLanSide,
    val second: SyncLanSide
)
