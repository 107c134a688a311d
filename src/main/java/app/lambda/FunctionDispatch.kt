package app.lambda

import android.os.SystemClock
import android.view.KeyEvent
import app.bridge.SessionFlags
import app.cheats.RewindView
import app.lorbetix.ReadyState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Merged no-argument lambdas, selected by [kind]; [captured] is what the lambda closed over.
 */
class FunctionDispatch(
    private val kind: Int,
    private val captured: Any?,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // A media pack import asks whether it was cancelled.
        3 -> (captured as SessionFlags).cancelled.get()
        4 -> (captured as AtomicBoolean).get()
        // The history preview of a loaded slot is the retention it was read with.
        6 -> (captured as ReadyState).retention
        // The R1 half of the rewind view's L1/R1 hint jumps back, as a press of the pad's R1 does.
        8 -> (captured as RewindView).onKey(KeyEvent.KEYCODE_BUTTON_R1, true, true, SystemClock.uptimeMillis())
        // 13: the restore index is the context its restore plans are made in.
        else -> captured
    }
}
