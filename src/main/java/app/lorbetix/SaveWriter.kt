package app.lorbetix

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.rallezo.emu.EmuActivity
import java.io.IOException
import java.util.concurrent.CountDownLatch

/** The save-writer thread: every slot, journal and state write runs on it, one at a time. */
class SaveWriter(private val activity: EmuActivity) {
    val thread = HandlerThread("emu-save-" + activity.taskId).apply { start() }
    val handler = Handler(thread.looper)

    /** Queues [task]; what it throws is logged and hinted (SaveRunnable), and the writer goes on. */
    fun post(task: Runnable) {
        handler.post(SaveRunnable(activity) { task.run() })
    }

    fun enqueue(block: () -> Unit) {
        handler.post(SaveRunnable(activity, block))
    }

    /** Runs [block] on the writer and waits for it; what it throws is thrown here. */
    fun submit(block: () -> Unit) {
        if (Looper.myLooper() == thread.looper) {
            block()
            return
        }
        var error: Throwable? = null
        val done = CountDownLatch(1)
        val posted = handler.post {
            try {
                block()
            } catch (t: Throwable) {
                error = t
            } finally {
                done.countDown()
            }
        }
        if (!posted) throw IOException("save writer stopped")
        done.await()
        error?.let { throw it }
    }

    fun submit(task: Runnable) = submit { task.run() }

    fun runAndWait(block: () -> Unit) = submit(block)

    fun locked(block: () -> Unit) = submit(block)
}
