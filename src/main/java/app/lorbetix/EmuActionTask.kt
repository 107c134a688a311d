/*
 * Runs one activity callback picked by an integer action code, so one Runnable type can be posted
 * for each deferred UI or emulator step. Codes 0 to 14 map to fixed activity members. Any other
 * code shows the save-failed hint at the bottom start for 1500 ms.
 */
package app.lorbetix

import app.cheats.HintPosition
import com.rallezo.app.R
import com.rallezo.emu.EmuActivity

class EmuActionTask(
    val activity: EmuActivity,
    val action: Int,
) : Runnable {
    override fun run() = when (action) {
        0 -> activity.sessionPulse.run()
        1 -> activity.fpsPulse.run()
        2 -> activity.shadeWait.run()
        3 -> activity.shadeDone.run()
        4 -> activity.beginPowerOff()
        5 -> activity.pollStatus()
        6 -> activity.finishLoadFailed("backup_failed")
        7 -> activity.hintSaveFailed()
        8 -> activity.showResumeHint()
        9 -> activity.pauseAfterLoadFailure()
        10 -> activity.stopOnCoreFatal()
        11 -> activity.warioSensors.unregister()
        12 -> activity.hintQuickEmpty()
        13 -> activity.hintQuickUnreadable()
        14 -> activity.endPulse.run()
        else -> activity.hint(
            activity.getString(R.string.hint_save_failed),
            HintPosition.BOTTOM_START,
            1500L,
        )
    }
}
