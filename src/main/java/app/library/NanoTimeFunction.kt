/*
 * Exposes System.nanoTime as a no-argument function that returns a Long.
 */
package app.library

internal object NanoTimeFunction : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
