package app.lorbetix

import android.view.KeyEvent
import android.widget.EditText
import com.rallezo.emu.EmuActivity

/** EditText that offers every key to [keyFilter] before the IME sees it, and consumes Back,
 *  calling [onBackPressed] on its first, non-fallback press. */
class KeyAwareEditText(
    activity: EmuActivity,
    val keyFilter: (KeyEvent) -> Boolean,
    val onBackPressed: () -> Unit,
) : EditText(activity) {
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // The filter sees every key first, including Back, and can consume it.
        if (keyFilter(event)) return true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first non-fallback down press triggers the callback. Up events and repeats
            // are still consumed below, so Back never reaches the IME.
            val back = event.keyCode == KeyEvent.KEYCODE_BACK &&
                event.action == KeyEvent.ACTION_DOWN &&
                event.repeatCount == 0 &&
                (event.flags and KeyEvent.FLAG_FALLBACK) == 0
            if (back) onBackPressed()
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
