package app.library

class PhaseTimer(
    private val clock: () -> Long,
    private val onFinish: (LongArray) -> Unit,
) {
    /**
     * The enclosing timer is captured so nested timers restore it on stop.
     */
    private val parent = ScopedLocks.currentContext.get()
    private val phaseNanos = LongArray(LockKind.entries.size)
    internal var currentPhase = LockKind.OTHER
    private var phaseStart = clock()
    private var stopped = false

    init {
        ScopedLocks.currentContext.set(this)
    }

    fun stop() {
        // A repeated stop is ignored. The final switch books the open phase's time before
        // reporting.
        if (stopped) return
        switchPhase(LockKind.OTHER)
        stopped = true
        if (parent == null) {
            ScopedLocks.currentContext.remove()
        } else {
            ScopedLocks.currentContext.set(parent)
        }
        onFinish(phaseNanos)
    }

    /** The phase now being timed, as CatalogLoader reads it. */
    val stage: LockKind get() = currentPhase

    fun switchTo(phase: LockKind) = switchPhase(phase)

    /** The phase as SyncTask reads and sets it. */
    val state: LockKind get() = currentPhase

    fun setState(phase: LockKind) = switchPhase(phase)

    fun switchPhase(phase: LockKind) {
        val now = clock()
        // Time since the last switch is charged to the phase being left.
        phaseNanos[currentPhase.ordinal] += now - phaseStart
        phaseStart = now
        currentPhase = phase
    }
}

/** The sync session's name for a phase timer. */
typealias StageStopwatch = PhaseTimer
