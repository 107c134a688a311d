package app.bridge;

import kotlin.jvm.functions.Function0;

public final class ConditionalGate {
    public final Object lock;

    public ConditionalGate(Object lock) {
        this.lock = lock;
        // Starts active with generation 0, so schedule(0, ...) succeeds until either field
        // changes.
        this.active = true;
    }

    /** 守门旗。false 不在场。 */
    public boolean active;
    /** 当前代。 */
    public long generation;

    /**
     * 持锁比对并二选一:`代==给定 && active`走 [onCurrent],否走 [onStale]。
     * [onCurrent]持锁间执行。返回真=走了 [onCurrent]。
     */
    public final boolean schedule(long expectedGeneration, Function0 onStale, Function0 onCurrent) {
        synchronized (this.lock) {
            if (this.active && this.generation == expectedGeneration) {
                onCurrent.invoke();
                return true;
            }
            // onStale also runs inside the lock. Neither callback may wait on another thread that
            // needs this lock.
            onStale.invoke();
            return false;
        }
    }

    /** 持锁只读判定:仍在场且代匹配。 */
    public final boolean isCurrent(long expectedGeneration) {
        synchronized (this.lock) {
            return this.active && this.generation == expectedGeneration;
        }
    }
}
