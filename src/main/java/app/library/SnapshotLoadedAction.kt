/*
 * Captures a loaded flag, two timers, scan counters and an elapsed time in milliseconds. When
 * invoked with no arguments, it passes all five unchanged to PhaseTimer2.accumulate and returns
 * that result.
 */
package app.library

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref

private class SnapshotLoadedAction(
    val loadedFlag: Ref.BooleanRef,
    val recorder: PhaseTimer,
    val round: ScanCounters,
    val metrics: PhaseTimer2,
    val elapsedMs: Long,
) : FunctionReferenceImpl(0, Class.forName("kotlin.jvm.internal.ArrayIteratorsKt"), "loaded", "snapshot\$loaded(Lkotlin/jvm/internal/Ref\$BooleanRef;Lcom/rallezo/library/SyncSnapshotTiming\$Recorder;Lcom/rallezo/library/SyncLanCompareMetrics\$Round;Lcom/rallezo/library/SyncLanCompareMetrics;J)V", 0), Function0<Any?> {
    override fun invoke() = PhaseTimer2.accumulate(loadedFlag, recorder, round, metrics, elapsedMs)
}
