/*
 * Supplies a Clock reading System.nanoTime, a monotonic nanosecond counter.
 */
package app.library

// 时钟：返回 System.nanoTime() 的纳秒计时值。
internal typealias Clock = () -> Long

internal object NanoTimeClock {
    val nanoClock: Clock = System::nanoTime
}
