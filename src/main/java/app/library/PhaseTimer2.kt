/*
 * Measures how long capture steps take, adding nanoseconds per CaptureStep either to a
 * ScanCounters' settingsCounts or to its own totals. The measure method times any block, and the
 * companion accumulate adds capture time once per boolean flag.
 */
package app.library

import kotlin.jvm.internal.Ref

class PhaseTimer2 {
  val clock = NanoTimeClock.nanoClock
  val startTime: Long = clock()
  val laps = arrayListOf<Lap>()
  /**
   * One slot per CaptureStep, indexed by ordinal.
   */
  val totals = LongArray(CaptureStep.values().size)

  fun <T> measure(stage: CaptureStep, hooks: ScanCounters?, block: () -> T): T {
    val started = clock()
    // Only SNAPSHOT gets a PhaseTimer, which reports through hooks.markPosted when hooks exist.
    val tracker = if (stage == CaptureStep.SNAPSHOT) PhaseTimer(clock) { hooks?.markPosted(it) } else null
    return try {
      block()
    } finally {
      tracker?.let { it.stop() }
      // Elapsed time is added even when block throws, and goes to the hooks' array instead of
      // totals whenever hooks are given.
      val target = hooks?.settingsCounts ?: totals
      target[stage.ordinal] += clock() - started
    }
  }

  companion object {
    fun accumulate(
        captured: Ref.BooleanRef,
        timer: PhaseTimer,
        hooks: ScanCounters?,
        owner: PhaseTimer2,
        start: Long,
    ) {
      // The flag makes repeated calls add CAPTURE time and stop the timer only once.
      if (captured.element) {
        return
      }
      timer.stop()
      (hooks?.settingsCounts ?: owner.totals)[CaptureStep.CAPTURE.ordinal] +=
          owner.clock() - start
      captured.element = true
    }

    /** The sync session's name for [accumulate]. */
    fun finish(captured: Ref.BooleanRef, timer: PhaseTimer, hooks: ScanCounters?, owner: PhaseTimer2, start: Long) =
        accumulate(captured, timer, hooks, owner, start)
  }
}

/** The sync session's names for the capture timer and its counters. */
typealias CompareMetrics2 = PhaseTimer2
typealias CompareMetrics = ScanCounters
