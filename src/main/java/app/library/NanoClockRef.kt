/*
 * Supplies System.nanoTime() as a function value for monotonic timing.
 */
package app.library

internal object NanoClockRef : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
