package app.lorbetix

import app.cheats.HintPosition
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity

class EmuActionTask(
    val activity: EmuActivity,
    val action: Int,
) : Runnable {
    override fun run() = when (action) {
        0 -> activity.runSessionPulse()
        1 -> activity.runFpsPulse()
        2 -> activity.runShadeWait()
        3 -> activity.shadeDone()
        4 -> activity.onConfirmExit()
        5 -> activity.pollStatusOnce()
        6 -> activity.onStartBackupReady()
        7 -> activity.onEmuBytesDone()
        8 -> activity.onCreateReady()
        9 -> activity.pauseAfterLoadFailure()
        10 -> activity.pulseHint()
        11 -> activity.pauseEmulation()
        12 -> activity.loadCaptured2()
        13 -> activity.loadCaptured3()
        14 -> activity.runEndPulse()
        else -> activity.hint(
            activity.getString(R.string.hint_save_failed),
            HintPosition.BOTTOM_START,
            1500L,
        )
    }
}
