/*
 * Wraps one EmuActivity.onLoadCaptured call and its arguments as a no-argument function to run
 * later. The Ref holders are passed as the same objects, so whoever keeps them sees any change the
 * call makes.
 */
package app.lorbetix

import com.rallezo.emu.EmuActivity
import kotlin.jvm.internal.Ref

/** Deferred call of [EmuActivity.onLoadCaptured] with its captured arguments. */
class EmuStartAction(
    val activity: EmuActivity,
    val romBytes: ByteArray,
    val saveBytes: ByteArray,
    val config: SaveSlot,
    val frameCount: Int,
    val romName: String,
    val extra: ByteArray,
    val finished: Ref.BooleanRef,
    val paused: Ref.BooleanRef,
    val result: Ref.ObjectRef<ByteArray?>,
) : () -> Any? {
    override operator fun invoke(): Any? = EmuActivity.onLoadCaptured(
        activity, romBytes, saveBytes, config, frameCount, romName, extra, finished, paused, result
    )
}
