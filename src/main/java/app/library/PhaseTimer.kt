package app.library

class PhaseTimer(
    private val clock: () -> Long,
    private val onFinish: (LongArray) -> Unit,
) {
    /**
     * The enclosing timer is captured so nested timers restore it on stop.
     */
    private val parent = currentContext.get()
    private val phaseNanos = LongArray(LockKind.entries.size)
    private var currentPhase = LockKind.OTHER
    private var phaseStart = clock()
    private var stopped = false

    init {
        currentContext.set(this)
    }

    fun stop() {
        // A repeated stop is ignored. The final switch books the open phase's time before
        // reporting.
        if (stopped) return
        switchPhase(LockKind.OTHER)
        stopped = true
        if (parent == null) {
            currentContext.remove()
        } else {
            currentContext.set(parent)
        }
        onFinish(phaseNanos)
    }

    fun switchPhase(phase: LockKind) {
        val now = clock()
        // Time since the last switch is charged to the phase being left.
        phaseNanos[currentPhase.ordinal] += now - phaseStart
        phaseStart = now
        currentPhase = phase
    }
}
