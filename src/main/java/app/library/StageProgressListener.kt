/*
 * Relays each sent/total progress report, then signals verifying when the transfer task's JSON
 * stage is "verifying"; with no task, only progress is sent.
 */
package app.library


class StageProgressListener(
    private val sendProgress: (Long, Long) -> Unit,
    private val transferProgress: TransferTask?,
    private val sendVerifying: () -> Unit,
) : (Long, Long) -> Unit {
    override fun invoke(sent: Long, total: Long) {
        sendProgress(sent, total)
        if (transferProgress?.toJson()?.optString("stage") == "verifying") sendVerifying()
    }
}
