/*
 * Holds a mode, a target and a payload, and on run casts both to the types the chosen branch
 * expects, so a pair that does not match its mode fails with ClassCastException only when it runs.
 * Most branches either forward to a static helper or run a captured action under a lock, inside a
 * try block, or after waiting on executors. Several branches guarantee a follow-up step through
 * finally or catch, such as completing a future, clearing a flag, cancelling a scheduled future or
 * finishing a session.
 */
package app.bridge

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import app.lorbetix.EmuHelpers
import app.lorbetix.KeyAwareEditText
import app.lorbetix.PendingSave
import app.lorbetix.SaveWriter
import app.lorbetix.TargetPairThunk
import app.events.TaskRunnable
import app.library.InstallResult as ApkInstallResult
import app.library.BackupQueue
import app.library.CancelledTransfer
import app.library.FailedResult
import app.library.InterruptedTransfer
import app.library.LanSyncSession
import app.library.MediaPack
import app.library.CacheTask as MediaPackTask
import app.library.PairingSession
import app.library.PlatformStamps
import app.library.ReadyState2
import app.library.ReleaseApk
import app.library.SettleResult
import app.library.SyncSession2
import app.library.UpdateEndpoints as UpdateSources
import app.library.UpdateTask
import app.splash.SplashCallback as TaskCallback
import com.rallezo.bridge.BridgePlugin
import com.rallezo.bridge.GameVideoPlugin
import com.rallezo.emu.EmuActivity
import com.rallezo.library.SyncSavedProvider
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref.LongRef
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import app.bridge.FunctionTask as InvokeTask
import app.bridge.NoOpServiceConnection as WarmupConnection
import app.bridge.SessionResult as PlayResult

// Runs one of several captured tasks, chosen by mode, on the captured target and payload.
class TaskRunner2(val target: Any?, val mode: Int, val payload: Any?) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // The payload is not run here; it is wrapped in an InvokeTask with mode 1 and
                // handed to the plugin's host thread.
                val task = InvokeTask(payload as Function0<*>, 1)
                (target as BridgePlugin).runOnHostThread(task)
            }
            1 -> {
                BridgePlugin.emitLibraryChanges(target as BridgePlugin, payload as LongRef)
            }
            2 -> {
                val result = payload as PlayResult
                // The report uses a fresh default SettleResult, and the current sync state is
                // stamped into it before the "play_finished" signal is emitted.
                val js = EmuHelpers.buildReport(result.romId, result.fresh, SettleResult())
                val plugin = target as BridgePlugin
                plugin.emitSignal("play_finished", PlatformStamps.injectStamp(js, plugin.currentSyncState()))
            }
            3 -> {
                // settleQueue works as a pair: first holds the context that bound the service, or
                // null while unbound, and second holds the connection.
                val sq = (target as BridgePlugin).settleQueue
                val connection = sq.second as WarmupConnection
                val activity = payload as Activity
                // Binding is attempted only while first is null, so once a bind succeeds, later
                // runs do nothing.
                if (sq.first == null) {
                    val appCtx = activity.applicationContext
                    val bound = try {
                        appCtx.bindService(Intent().setComponent(ComponentName(appCtx.packageName, "com.rallezo.emu.EmuWarmup")), connection, Context.BIND_AUTO_CREATE)
                    } catch (e: SecurityException) {
                        Log.w("GBA-Bridge", "emu_warmup refused", e)
                        return
                    }
                    if (bound) {
                        sq.first = appCtx
                    } else {
                        // Android expects unbindService even when bindService returns false, which
                        // releases the connection.
                        appCtx.unbindService(connection)
                    }
                }
            }
            4 -> {
                val plugin = target as GameVideoPlugin
                val action = payload as Function0<*>
                // The action runs while plugin.lock is held, so it is serialised with other code
                // that synchronises on that lock.
                synchronized(plugin.lock) { action.invoke() }
            }
            5 -> {
                val pack = target as MediaPack
                val scan = payload as SessionFlags
                try {
                    // This lowers the priority of whichever thread runs this branch.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                    pack.runLocked(MediaPackTask(pack, 2))
                } finally {
                    // The measuring flag is cleared even if the scan throws, so another scan can
                    // start.
                    scan.measuring.set(false)
                }
            }
            6 -> {
                val action = target as SplashHandle
                // shown is set before removal; the view is removed only if present, and
                // TaskRunnable(3, action) is posted on the decor view one second later either way.
                action.shown = true
                if (action.view != null) action.removeSplash()
                (payload as Activity).window.decorView.postDelayed(TaskRunnable(3, action), 1000L)
            }
            7 -> EmuActivity.abandonPending2(target as EmuActivity, payload as PendingSave)
            8 -> EmuActivity.onEmuBytes3(target as EmuActivity, payload as ByteArray)
            // Unlike its neighbours, this call takes the SaveWriter as target and the EmuActivity
            // as payload.
            9 -> EmuActivity.finishDestroy(target as SaveWriter, payload as EmuActivity)
            10 -> EmuActivity.editCustomName3(target as EmuActivity, payload as KeyAwareEditText)
            11 -> {
                val thunk = target as TargetPairThunk
                val future = payload as CompletableFuture<Any?>
                // The thunk's result is discarded; the future completes with null on success or
                // exceptionally with any Throwable, so a waiter always gets an outcome.
                try {
                    thunk.invoke()
                    future.complete(null)
                } catch (t: Throwable) {
                    future.completeExceptionally(t)
                }
            }
            12 -> {
                val update = target as UpdateTask
                val apk = payload as ReleaseApk
                try {
                    val file = update.cacheDirSupplier()
                    // Without a cache file the update fails with reason "store" and nothing is
                    // fetched.
                    if (file == null) {
                        update.completeWith("failed", "store")
                    } else {
                        val fetchResult = UpdateSources.source.load(apk.artifact, file, update.task, TaskCallback(5, update) as (Long, Long) -> Unit)
                        when (fetchResult) {
                            is ReadyState2 -> {
                                // Only an explicit false from beginVerify cancels; a null task
                                // yields null, so verification still proceeds.
                                if (update.task?.beginVerify() == false) {
                                    update.completeWith("cancelled", "")
                                } else {
                                    // The listener receives a snapshot before the downloaded file
                                    // is verified.
                                    update.listener.invoke(update.snapshot())
                                    update.verify(apk, fetchResult.file)
                                }
                            }
                            is CancelledTransfer -> {
                                // Cancelled and interrupted transfers keep their byte counts
                                // through update instead of completing.
                                update.update("cancelled", "", fetchResult.received, fetchResult.sizeBytes, null)
                            }
                            is InterruptedTransfer -> {
                                update.update("interrupted", "", fetchResult.received, fetchResult.sizeBytes, null)
                            }
                            is FailedResult -> {
                                // A failed fetch completes with the reason the source reported.
                                update.completeWith("failed", fetchResult.reason)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any Exception from the fetch, the listener or verify is reduced to "failed"
                    // with reason "store".
                    update.completeWith("failed", "store")
                }
            }
            13 -> {
                val update = target as UpdateTask
                val apk = payload as File
                try {
                    // The sink receives the apk file together with onInstallResult as its
                    // callback.
                    update.sink.invoke(apk, update::onInstallResult)
                } catch (e: Exception) {
                    // If the sink throws, onInstallResult gets FAILED.
                    update.onInstallResult(ApkInstallResult.FAILED)
                }
            }
            14 -> {
                val queue = target as BackupQueue
                val step = payload as () -> Any?
                synchronized(queue.lock) { step.invoke() }
            }
            15 -> {
                val self = target as LanSyncSession
                // The three executors are awaited in turn with an effectively unbounded timeout,
                // blocking this thread until each terminates; only then is the pairing result
                // joined.
                self.acceptor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                self.connectionPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                self.serialExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                val pairing = payload as PairingSession?
                if (pairing != null) {
                    pairing.result?.join()
                }
            }
            16 -> {
                val session = target as PairingSession
                val future = payload as ScheduledFuture<*>
                try {
                    session.peer?.sendClose()
                } catch (e: Exception) {
                    // A failed close is ignored; the session is still aborted below.
                } finally {
                    // The nested finally blocks make abort run even if sendClose throws something
                    // other than an Exception, and make cancel run even if abort throws;
                    // cancel(false) does not interrupt the future if it is already running.
                    try {
                        session.abort()
                    } finally {
                        future.cancel(false)
                    }
                }
            }
            17 -> {
                val self = target as PairingSession
                val action = payload as Function0<*>
                try {
                    synchronized(self.lock) {
                        // Nothing runs once the session is stopped or closed.
                        if (!self.stopped.get() && !self.closed) {
                            action.invoke()
                        }
                    }
                } catch (e: Exception) {
                    @Suppress("NAME_SHADOWING")
                    val e = self.peer?.failure ?: e
                    self.fail(e)
                }
            }
            18 -> {
                val context = payload as Context
                try {
                    SyncSavedProvider.resumePending(context)
                } catch (e: Exception) {
                    // Only a fixed message is logged; the exception itself is not passed to the
                    // log.
                    Log.w("GBA-Sync", "saved recheck pending")
                }
            }
            19 -> {
                val work = target as Runnable
                val session = payload as SyncSession2
                try {
                    work.run()
                } finally {
                    session.finishIfStopped()
                }
            }
            20 -> Godot.z(target as Godot, payload as GodotHost)
            // Mode 21 casts the target to a String array and the payload to an IntArray; every
            // unlisted mode casts the target to Godot and the payload to String.
            @Suppress("UNCHECKED_CAST")
            21 -> Godot.p(target as Array<String>, payload as IntArray)
            else -> Godot.s(target as Godot, payload as String)
        }
    }
}

// A backup queue's steps are serialised on the queue itself.
private val BackupQueue.lock: Any get() = this
