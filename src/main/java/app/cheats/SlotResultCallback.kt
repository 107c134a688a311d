package app.cheats

import android.view.View

// Takes a freshly made slot picture; it is kept only while the overlay is visible and still shows
// the same frame and layer, otherwise it is released.
class SlotResultCallback(
    private val slotIndex: Int,
    private val target: GamepadOverlay,
    private val token: String
) : (FrameBuffers) -> Unit {

    override fun invoke(made: FrameBuffers) {
        // A picture made for an older frame or layer, or arriving while hidden, is never shown.
        if (slotIndex == target.frameSeq && target.visibility == View.VISIBLE && target.layerKey == token) {
            // The previous picture is released before it is replaced, and a rejected one is
            // released at once, so none is left unreleased.
            target.preview?.recycle()
            target.preview = made
            target.redraw()
        } else {
            made.recycle()
        }
    }
}
