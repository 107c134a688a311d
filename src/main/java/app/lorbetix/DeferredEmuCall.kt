/*
 * Packs the arguments of one static EmuActivity call into a no-argument function so the call can
 * run later. The private constructor stores a kind tag and keeps the typed state as Any. Each
 * public constructor fixes that tag, and invoke dispatches on it and casts target back to the
 * matching type.
 */
package app.lorbetix

import com.rallezo.emu.EmuActivity
import kotlin.jvm.internal.Ref

/**
 * Deferred call into [EmuActivity] with its captured arguments: the first
 * public constructor runs [EmuActivity.applyPendingSave], the second
 * [EmuActivity.applyPendingLoad].
 */
class DeferredEmuCall private constructor(
    val kind: Int,
    val activity: EmuActivity,
    val romBytes: ByteArray,
    val saveBytes: ByteArray,
    val target: Any,
    val finished: Ref.BooleanRef,
    val frameCount: Int,
    val romName: String,
    val extra: ByteArray,
) : () -> Any? {
    /**
     * Tag 0 pairs with a PendingSave target.
     */
    constructor(
        activity: EmuActivity,
        romBytes: ByteArray,
        saveBytes: ByteArray,
        state: PendingSave,
        finished: Ref.BooleanRef,
        frameCount: Int,
        romName: String,
        extra: ByteArray,
    ) : this(0, activity, romBytes, saveBytes, state, finished, frameCount, romName, extra)

    /**
     * Tag 1 pairs with a GroupSummary target; romBytes precedes activity here, as in
     * applyPendingLoad.
     */
    constructor(
        romBytes: ByteArray,
        activity: EmuActivity,
        state: GroupSummary,
        saveBytes: ByteArray,
        finished: Ref.BooleanRef,
        frameCount: Int,
        romName: String,
        extra: ByteArray,
    ) : this(1, activity, romBytes, saveBytes, state, finished, frameCount, romName, extra)

    /**
     * Any tag other than 0 takes the load branch.
     */
    override operator fun invoke(): Any? = when (kind) {
        0 -> EmuActivity.applyPendingSave(
            activity, romBytes, saveBytes, target as PendingSave, finished, frameCount, romName, extra
        )
        else -> EmuActivity.applyPendingLoad(
            romBytes, activity, target as GroupSummary, saveBytes, finished, frameCount, romName, extra
        )
    }
}
