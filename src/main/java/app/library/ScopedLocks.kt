/*
 * Runs a block under a lock, or within a phase scope, and lets a per-thread PhaseTimer, when one
 * is set, count time per phase. Time spent waiting for a monitor counts as LOCK_WAIT, and a
 * scope's body counts as its given phase. With no timer set, the block just runs, locked or not.
 * The other methods and aliases forward to these two.
 */
package app.library

/**
 * 分段计时版的锁段包装：未装计时实例 → 直接加锁执行；否则等锁期间切到"锁等待"，
 * 进锁后切回等待前相位。[currentContext] 存当前线程的 [PhaseTimer]。
 */
object ScopedLocks {
    /**
     * Each thread sets and reads its own timer; null means no timing.
     */
    @JvmField
    val currentContext = ThreadLocal<PhaseTimer?>()

    @JvmStatic
    fun <T> runLocked(gate: Any, function: () -> T): T {
        val trs = currentContext.get() ?: return synchronized(gate) { function() }
        val restore = trs.currentPhase
        // Switched before synchronized so that blocking on gate counts as waiting.
        trs.switchPhase(LockKind.LOCK_WAIT)
        // 进入锁后立即切回等待前相位：运行期相位 = $restore（不是等待相位）
        return synchronized(gate) {
            // Restored inside the lock, so the body and the time after it run under the caller's
            // phase.
            trs.switchPhase(restore)
            function()
        }
    }

    /**
     * 段作用域：本段执行期间的相位为 [phase]，结束后恢复调用方原相位。
     * 未装计时实例或相位相同时原样执行。
     */
    @JvmStatic
    fun <T> runInScope(phase: LockKind, function: () -> T): T {
        val trs = currentContext.get() ?: return function()
        val restore = trs.currentPhase
        // Same phase means no switch and no restore.
        if (phase === restore) return function()
        trs.switchPhase(phase)
        try {
            return function()
        } finally {
            // Runs in finally so the caller's phase returns even when the block throws.
            trs.switchPhase(restore)
        }
    }

    // The names SaveManager (LockOrder), CatalogLoader and RomQuery (StageTracker) call these by.
    val current: ThreadLocal<PhaseTimer?> get() = currentContext

    fun <T> withLock(gate: Any, function: () -> T): T = runLocked(gate, function)

    fun <T> locked(gate: Any, function: () -> T): T = runLocked(gate, function)

    fun <T> tracked(phase: LockKind, function: () -> T): T = runInScope(phase, function)

    fun <T> withLevel(phase: LockKind, function: () -> T): T = runInScope(phase, function)

    fun <T> runIn(phase: LockKind, function: () -> T): T = runInScope(phase, function)

    fun <T> runTimed(phase: LockKind, function: () -> T): T = runInScope(phase, function)
}

typealias LockOrder = ScopedLocks
typealias StageTracker = ScopedLocks
typealias LockLevel = LockKind
typealias SyncStage = LockKind
