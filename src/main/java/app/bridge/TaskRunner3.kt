/*
 * Runs one of six tasks, selected by index, on four untyped slots cast to the types that branch
 * expects, so a mismatched slot fails with ClassCastException. Index 0 waits for two worker
 * threads and then a session shutdown, and completes a caller-held future with the outcome. Index
 * 1 handles an export-controller request, either a refresh or a copy task, under an AtomicBoolean
 * guard, and reports results or errors through published tasks. Index 3 stores a backup and only
 * logs failure. The remaining indexes forward their slots unchanged to other methods.
 */
package app.bridge

import android.app.Activity
import android.widget.EditText
import app.capture.HistoryRetention
import app.lorbetix.JournalStore
import app.lorbetix.RequestQueue
import app.lorbetix.SaveWriter
import app.lorbetix.SessionNote
import app.lambda.FunctionDispatch
import app.library.LibrarySession
import app.library.ScanInProgressException
import com.rallezo.emu.EmuActivity
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.godotengine.godot.Godot
import org.godotengine.godot.utils.DialogUtils
import app.bridge.Result as GodotBridge

class TaskRunner3(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val index: Int,
) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                val bgmWorker = (first as Thread?)
                val emulatorWorker = (second as Thread?)
                val activeSession = (third as LibrarySession?)
                val result = fourth as CompletableFuture<Unit>
                try {
                    // The joins block this thread in order, bgm worker then emulator worker; an
                    // InterruptedException from either completes the future exceptionally.
                    bgmWorker?.join()
                    emulatorWorker?.join()
                    // With no session the shutdown stage counts as already done, so the future
                    // completes normally after the joins.
                    val shutdown = activeSession?.shutdown() ?: CompletableFuture.completedFuture(null)
                    shutdown.whenComplete { _, error ->
                        if (error != null) result.completeExceptionally(error) else result.complete(Unit)
                    }
                } catch (error: Exception) {
                    result.completeExceptionally(error)
                }
            }

            1 -> {
                val running = first as AtomicBoolean
                val request = second as String
                val session = third as ExportController
                val requestToken = fourth as Ref.IntRef
                try {
                    // Nothing is started while running is set, but the finally block still calls
                    // finishTask.
                    if (!running.get()) {
                        if (request == "refresh") {
                            // A refresh publishes its preview through a SessionTask with index 6
                            // and leaves the counters alone.
                            val preview = session.refreshAction() as Preview
                            preview.publish(SessionTask(session, 6, preview))
                        } else {
                            // Counters are reset under the session lock before a task starts;
                            // copying is true only for "start_copy", and any other non-refresh
                            // request runs with false.
                            synchronized(session.lock) {
                                session.copied = 0
                                session.total = 0
                                session.copiedBytes = 0L
                                session.copying = request == "start_copy"
                            }

                            val bridge = session.task(
                                request == "start_copy",
                                FunctionDispatch(4, running),
                                ExportTask(1, session),
                            ) as GodotBridge

                            bridge.publish(BackgroundTask2(session, bridge, requestToken, 0))
                        }
                    }
                } catch (outer: Exception) {
                    // A WrappedException supplies both the real cause and the callback to report
                    // through; any other exception is reported as itself via Dispatcher(19).
                    val wrapped = outer as? WrappedException
                    val error = wrapped?.cause ?: outer
                    val callback = wrapped?.info ?: Dispatcher(19)
                    // A scan already in progress during a refresh only marks the session ready
                    // instead of reporting an error.
                    if (request == "refresh" && error is ScanInProgressException) {
                        synchronized(session.lock) { session.ready = true }
                    } else {
                        callback((BackgroundTask2(session, error, requestToken, 1)))
                    }
                } finally {
                    // This runs on every path and passes requestToken.element as read at that
                    // moment.
                    session.finishTask(running, request, requestToken.element)
                }
            }

            2 -> {
                val session = first as JournalStore
                val writer = second as SaveWriter
                val activity = third as EmuActivity
                val note = fourth as SessionNote
                EmuActivity.confirmExit3(session, writer, activity, note)
            }

            3 -> {
                val queue = first as RequestQueue
                val codec = second as ByteArray
                val apiPtr = third as Long?
                val archive = fourth as HistoryRetention?
                try {
                    // Failure is logged and swallowed; nothing here retries.
                    queue.store.saveBackup(codec, apiPtr, queue.timeout, archive)
                } catch (_: Exception) {
                    android.util.Log.w("GBA-Save", "session backup registration pending")
                }
            }

            4 -> {
                val target = first as Activity
                val oldPassword = second as String
                val newPassword = third as String
                val onChanged = fourth as Runnable
                // The slots are cast and passed on in the same order.
                Godot.g(target, oldPassword, newPassword, onChanged)
            }

            else -> {
                // Every index other than 0 to 4 lands here, and the fourth slot must be an
                // EditText.
                val dialog = fourth as EditText
                DialogUtils.a(
                    first as Activity,
                    second as String,
                    third as String,
                    dialog,
                )
            }
        }
    }
}
