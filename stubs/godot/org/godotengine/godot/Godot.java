// Stand-in for the Godot engine object (the engine is not part of this project). It holds the run
// status and hands the signals that plug-ins emit to whatever listens; the single-letter statics are
// the R8-renamed engine members that project code calls, with the plainest bodies. Like the engine, it
// drops a task posted to the render thread after destroy (a relaunch in the same process needs that).
package org.godotengine.godot;

import android.app.Activity;
import android.view.View;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class Godot {
    public enum RunStatus { INITIALIZING, STARTED, TERMINATED }

    /** Receives every signal a plug-in emits: plug-in name, signal name, arguments. */
    public interface SignalListener {
        void onSignal(String plugin, String signal, Object[] args);
    }

    private final Activity activity;
    private volatile RunStatus runStatus = RunStatus.INITIALIZING;
    public volatile SignalListener signalListener;
    /** The engine's render thread: here a single worker that runs what plug-ins post to it. */
    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public RunStatus getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(RunStatus status) {
        runStatus = status;
    }

    public void emit(String plugin, String signal, Object[] args) {
        SignalListener listener = signalListener;
        if (listener != null) listener.onSignal(plugin, signal, args);
    }

    public void runOnRenderThread(Runnable action) {
        // As the engine does, a task posted after the render thread ended is dropped.
        try {
            renderThread.execute(action);
        } catch (RejectedExecutionException e) {
        }
    }

    public void destroy() {
        runStatus = RunStatus.TERMINATED;
        renderThread.shutdown();
    }

    public static void a(View view, int value, Godot godot) {
    }

    public static void g(Activity activity, String a, String b, Runnable onDone) {
        onDone.run();
    }

    public static void i() {
    }

    public static void m() {
    }

    public static void p(String[] permissions, int[] results) {
    }

    public static void r(boolean flag, Godot godot) {
    }

    public static void s(Godot godot, String text) {
    }

    public static void u() {
    }

    public static void z(Godot godot, GodotHost host) {
    }
}
