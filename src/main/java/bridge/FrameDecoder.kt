package bridge

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** Turns the core's frame bytes (240x160, four bytes a pixel in Bitmap memory order) into a Bitmap. */
object FrameDecoder {
    const val WIDTH = 240
    const val HEIGHT = 160

    /** Null when [bytes] is not one whole frame. */
    fun decode(bytes: ByteArray): Bitmap? {
        if (bytes.size != WIDTH * HEIGHT * 4) return null
        return Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).apply {
            copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        }
    }
}

/** The frame Native.takeLatestFrame hands out, as a Bitmap. */
fun ByteArray.toFrameBitmap(): Bitmap? = FrameDecoder.decode(this)
