package app.library

import app.bridge.ByteCountCallback
import app.bridge.StateNotifier

class StageProgressListener(
    private val sendProgress: ByteCountCallback,
    private val transferProgress: TransferTask?,
    private val sendVerifying: StateNotifier,
) : (Long, Long) -> Unit {
    override fun invoke(sent: Long, total: Long) {
        sendProgress(sent, total)
        // The verifying notice fires on every progress callback while the task stage reads
        // "verifying".
        if (transferProgress?.toJson()?.optString("stage") == "verifying") sendVerifying()
    }
}
