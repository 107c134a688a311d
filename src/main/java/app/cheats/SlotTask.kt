/*
 * Dispatches on kind to one of two callbacks that share slotIndex and target. Kind 0 takes a
 * cropped frame Bitmap for a GamepadOverlay, with slotIndex acting as the frame sequence the
 * picture was requested for. Every other kind takes an open Socket and writes a greeting for a
 * LanSyncSession: a four-byte magic, slotIndex as two bytes, then the filtered device label.
 */
package app.cheats

import android.graphics.Bitmap
import android.view.View
import app.bridge.AppHelpers.dominantColor
import app.library.CharFilter
import app.library.LanSyncSession
import app.library.GreetingReader as SyncUtils
import java.net.Socket

// Two callbacks: a frame picture arriving for the overlay, or the greeting sent on a freshly
// opened sync socket.
class SlotTask(
    private val slotIndex: Int,
    private val kind: Int,
    private val target: Any,
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val cropped = p1 as Bitmap?
                val target = target as GamepadOverlay
                // A picture for an older frame sequence, or one arriving while the overlay is
                // hidden, is dropped; a null bitmap changes nothing either.
                if (slotIndex == target.frameSeq && target.visibility == View.VISIBLE) {
                    if (cropped != null) {
                        target.frame = cropped
                        target.focusColor = dominantColor(cropped)
                        target.focusPoint = BitmapUtils.findCropCenter(cropped)

                        // show the menu fully unless it is closing
                        if (!target.closingMenu) {
                            target.menuAnim.progress = 1f
                        }
                        target.redraw()
                    }
                }
            }
            else -> {
                val socket = p1 as Socket
                val out = socket.getOutputStream()
                val target = target as LanSyncSession
                // slotIndex fills exactly two big-endian bytes, e.g. 8080 becomes 0x1F, 0x90; the
                // require keeps it within 1..65535.
                require(slotIndex in 1..65535)
                val magic = SyncUtils.GREET_MAGIC
                val header = byteArrayOf(
                    magic[0], magic[1], magic[2], magic[3],
                    (slotIndex ushr 8).toByte(), (slotIndex and 0xff).toByte()
                )
                val name = StringBuilder()
                val filtered = StringBuilder()
                (target.deviceLabel ?: "").codePoints().forEachOrdered(CharFilter(filtered))
                // the name is cut to at most 256 UTF-8 bytes, never inside a code point
                var size = 0
                // The running byte count is checked before each append, so a three-byte character
                // that would take the total from 255 to 258 ends the name at 255 bytes.
                for (codePoint in filtered.toString().codePoints().toArray()) {
                    val ch = String(Character.toChars(codePoint))
                    size += ch.toByteArray(Charsets.UTF_8).size
                    if (size > 256) break
                    name.append(ch)
                }
                // Header and name go out in a single write with no length field, so the name runs
                // to the end of this message.
                out.write(header + name.toString().toByteArray(Charsets.UTF_8))
                socket.getOutputStream().flush()
                target.logDebug("greet sent")
            }
        }
    }
}
