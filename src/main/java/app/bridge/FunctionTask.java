/*
 * Adapts a Kotlin Function0 to Runnable. Every kind (0, 1, 2 and the default) invokes the action
 * once and discards its return value, so kind does not change behaviour.
 */
package app.bridge;

import com.rallezo.bridge.BridgePlugin;

import java.util.concurrent.ExecutorService;

import kotlin.jvm.functions.Function0;

public final class FunctionTask implements Runnable {
    public final int kind;
    public final Function0 action;

    /**
     * The action may return any value; run ignores it, and an exception from the action propagates
     * to the caller of run.
     */
    public FunctionTask(Function0 function0, int kind) {
        this.kind = kind;
        this.action = function0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ExecutorService executorService = BridgePlugin.workerExecutor;
                ((Function0) this.action).invoke();
                return;
            case 1:
                ExecutorService executorService2 = BridgePlugin.workerExecutor;
                ((Function0) this.action).invoke();
                return;
            case 2:
                ExecutorService executorService3 = BridgePlugin.workerExecutor;
                ((Function0) this.action).invoke();
                return;
            default:
                ((Function0) this.action).invoke();
                return;
        }
    }
}
