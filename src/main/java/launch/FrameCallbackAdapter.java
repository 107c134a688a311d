/*
 * Adapts a Runnable to a Choreographer frame callback: it runs the Runnable when the frame fires
 * and ignores the frame timestamp.
 */
package launch;

import android.view.Choreographer;

public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final Runnable runnable;

    public FrameCallbackAdapter(Runnable runnable) {
        this.runnable = runnable;
    }
    
    @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long frameTimeNanos) {
        runnable.run();
    }
}
