/*
 * Runs one of several queued jobs, with the integer kind choosing how the five untyped fields are
 * cast and used. Kind 0 announces the end of a play session on the bridge. Kind 1 imports a media
 * pack and reports JSON to a callback. Kind 2 runs a video pack store operation and settles its
 * future. Every other kind hands the stored dialog values to DialogUtils.h. Each constructor fixes
 * kind and the field layout that run expects, so a field stored under the wrong layout fails with
 * a ClassCastException inside run.
 */
package app.bridge

import android.app.Activity
import app.lorbetix.EmuHelpers
import app.lambda.FunctionDispatch
import app.library.ErrorReason
import app.library.MediaImportOutcome
import app.library.MediaPack
import app.library.PlatformStamps
import app.library.SettleResult
import app.library.StatusException
import app.library.SyncJob
import app.library.VideoPackStore
import app.library.VideoResult
import app.library.ZipMetadataException
import com.rallezo.bridge.BridgePlugin
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipException
import kotlin.jvm.internal.Ref.ObjectRef
import org.godotengine.godot.utils.DialogUtils
import org.json.JSONObject
import app.bridge.ActionDispatcher as ResultCallback
import app.bridge.AppHelpers.quoteJson

/**
 * Merged background job; [kind] selects which task [run] performs.
 */
internal class BackgroundTask : java.lang.Runnable {

    /**
     * Set once by a constructor. Values 0, 1 and 2 pick their branches in run, and any other value
     * falls to the dialog branch.
     */
    val kind: Int
    val owner: Any?
    val label: String?
    val holder: Any?
    val argument: Any?
    val extra: Any?

    constructor(activity: Activity, title: String, message: String, buttons: Array<String>, callback: ObjectRef<*>) {
        // The dialog layout stores the callback in holder and the message in argument. Run reads
        // them back in title, message, buttons, callback order.
        kind = 3
        owner = activity
        label = title
        argument = message
        extra = buttons
        holder = callback
    }

    /**
     * Generic layout for kinds 1 and 2, so the caller must place objects in the slots that run
     * casts. For kind 1 these are a MediaPack, path, ThrottledFrameCallback, ResultCallback and
     * SessionFlags. For kind 2 they are a VideoPackStore, task, operation, action and future.
     */
    constructor(owner: Any?, label: String?, holder: Any?, argument: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.label = label
        this.holder = holder
        this.argument = argument
        this.extra = extra
    }

    /**
     * Emits the library refresh signals when [message] is not blank, then play_finished on [bridge].
     */
    constructor(
        message: String?,
        bridge: BridgePlugin,
        report: ObjectRef<*>,
        status: SessionResult,
        parsed: SettleResult,
    ) {
        kind = 0
        label = message
        owner = bridge
        holder = report
        argument = status
        extra = parsed
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val message = label
                val bridge = owner as BridgePlugin
                if (!message.isNullOrBlank()) {
                    bridge.emitSignal("cartridges_changed")
                    bridge.emitSignal("library_media_changed", "[]")
                    bridge.emitSignal("library_changed")
                }
                // The report text is read from the ObjectRef when the task runs, so whatever the
                // ref holds at that moment is sent, not its value at construction. The current
                // sync state is stamped onto the finished report.
                bridge.emitSignal(
                    "play_finished",
                    PlatformStamps.injectStamp(
                        EmuHelpers.buildReport(
                            (holder as ObjectRef<*>).element as String,
                            (argument as SessionResult).fresh,
                            extra as SettleResult,
                        ),
                        bridge.currentSyncState(),
                    ),
                )
            }

            1 -> {
                val pack = owner as MediaPack
                val path = label as String
                val dispatcher = holder as ThrottledFrameCallback
                val callback = argument as ResultCallback
                val flags = extra as SessionFlags
                // finally clears importing and calls onChange even if the import or the
                // callback throws, so a later import is not locked out.
                try {
                    val result = pack.runLocked(
                        SyncJob(pack, path, FunctionDispatch(3, flags), dispatcher, 0),
                    ) as MediaImportOutcome
                    val imported = result.imported
                    val status = result.status
                    // Success needs both the imported flag and a non-null status. An import with a
                    // null status still yields ok false with the outcome's reason.
                    val json = if (imported && status != null) {
                        "{\"ok\":true,\"status\":" + JsonCodec.packToJson(status) + "}"
                    } else {
                        "{\"ok\":false,\"reason\":" + quoteJson(result.reason) + "}"
                    }
                    callback.invoke(json, imported)
                } finally {
                    flags.importing.set(false)
                    flags.onChange.invoke()
                }
            }

            2 -> {
                val store = owner as VideoPackStore
                val task = label as String
                val operation = holder as String
                val action = argument as (String) -> Any?
                val future = extra as CompletableFuture<Any?>
                var outcome: Any? = null
                try {
                    try {
                        // task.json records the task and operation before the action runs. It is
                        // deleted in the cleanup below, after the outcome is saved.
                        val json = JSONObject().put("task", task).put("operation", operation).toString()
                        try {
                            store.writeAtomic("task.json", json, false)
                        } catch (err: IOException) {
                            // An IOException from the write becomes the store's own exception,
                            // which the catch below maps to a failure reason.
                            throw store.classifyIoError(err, null)
                        }
                        (store.hooks.onStage as (String) -> Any?).invoke("task-written")
                        outcome = action.invoke(task)
                    } catch (err: Exception) {
                        synchronized(store.lock) {
                            // If the store still names this task, the failure is treated as
                            // settled and the outcome reports success. A remove leaves no
                            // installed pack. An import installs the pending generation unless the
                            // active one already matches store.generation.
                            if (store.task == task) {
                                if (operation == "remove") store.install(null, emptyMap())
                                if (operation == "import") {
                                    val active = store.activeGen
                                    if (active?.info?.generation != store.generation) {
                                        val pending = store.pendingGen!!
                                        store.install(pending, store.groupEntries(pending.manifest))
                                    }
                                }
                                val active = store.activeGen
                                val installed = if (operation == "import" && active != null) active.info else null
                                outcome = VideoResult(task, operation, true, pack = installed)
                            } else {
                                // Otherwise the outcome is a failure. For example, a ZipException
                                // yields CORRUPT and any unlisted exception yields READ. Only a
                                // StatusException supplies missingBytes.
                                val reason = when (err) {
                                    is ZipMetadataException -> ErrorReason.ZIP_LIMIT
                                    is StatusException -> err.reason
                                    is ZipException -> ErrorReason.CORRUPT
                                    else -> ErrorReason.READ
                                }
                                val failure = err as? StatusException
                                outcome = VideoResult(task, operation, false, reason, missingBytes = failure?.sizeBytes)
                            }
                        }
                    }
                } catch (err: Error) {
                    // A java.lang.Error fails the future and returns before the state reset below,
                    // so the store keeps its pending and operation fields.
                    future.completeExceptionally(err)
                    return
                }
                synchronized(store.lock) {
                    val ignored = store.ignoredGen
                    // Pending and operation state are cleared before saving, so listeners notified
                    // below see no operation in progress and resultPending set.
                    store.ignoredGen = null
                    store.pendingGen = null
                    store.lastResult = outcome as VideoResult?
                    store.resultPending = true
                    store.pendingOp = null
                    store.operation = null
                    try {
                        store.saveResult()
                        // The ignored generation is deleted only when it differs from the current
                        // generation. Any exception from saving or deleting is dropped, but orphan
                        // cleanup and listener notification still run.
                        if (ignored != null && ignored != store.generation) store.deleteGeneration(ignored)
                        Files.deleteIfExists(File(store.stateDir, "task.json").toPath())
                        Files.deleteIfExists(File(store.stateDir, "task.json.new").toPath())
                    } catch (err: Exception) {
                        // Failures while saving or cleaning up are ignored here.
                    }
                    store.cleanupOrphans()
                    store.notifyListeners()
                }
                // The future is completed after the lock is released, so callbacks attached to it
                // run without holding store.lock.
                future.complete(outcome)
            }

            else -> {
                DialogUtils.h(
                    owner as Activity,
                    label as String,
                    argument as String,
                    extra as Array<String>,
                    holder as ObjectRef<*>,
                )
            }
        }
    }
}
