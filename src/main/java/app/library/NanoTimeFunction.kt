package app.library

/**
 * Monotonic clock source, meant for measuring intervals rather than wall-clock time.
 */
private object NanoTimeFunction : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
