package app.library

/** 失败状态，附带原因。 */
 data class Failed(val reason: String) : SyncStatus2()
