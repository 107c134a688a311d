/*
 * Runs export commands on one worker thread and answers each call with a JSON snapshot of
 * progress. All counters and flags are shared under a single lock. Refresh, start and start_copy
 * register a cancel flag and submit a job, and finishTask reverses that bookkeeping when the job
 * ends or the executor rejects it. Any action, including an unrecognised one, still returns the
 * current snapshot.
 */
package app.bridge

import app.library.ExportScanState as StorageState
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import app.bridge.TaskRunner3 as ExportJob
import app.bridge.NamedThreadFactory as WorkerThreadFactory
import app.bridge.AppHelpers.quoteJson

/** 导出命令的状态机；status 时若资格已失效，则自动重扫一次。 */
class ExportController(
    val refreshAction: Function0<Any?>,
    val stateProvider: Function0<Any?>,
    val asyncCheck: AsyncCheck,
    val directoryProvider: Function0<Any?>,
    val task: ExportTask,
) {
    /**
     * A single thread, so jobs run one at a time in the order they were submitted.
     */
    val executor = Executors.newSingleThreadExecutor(WorkerThreadFactory(2))
    val lock = Any()
    /**
     * Cancel flags of the jobs still pending; cancel sets every one of them to true.
     */
    val runningTasks = hashSetOf<AtomicBoolean>()
    var available = 0
    var estimatedBytes = 0L
    var copied = 0
    var total = 0
    var copiedBytes = 0L
    var copying = false
    var activeCount = 0
    /**
     * Bumped on each start, so in finishTask only the latest start can clear exporting.
     */
    var sequence = 0
    var startCount = 0
    var exporting = false
    var revision = 0
    var resultJson = "{}"
    var refreshing = false
    var open = true
    var ready = false

    fun handleCommand(action: String): String {
        // Status rescans once when the controller is open, ready and not refreshing but the scan
        // state is no longer active; clearing ready stops later status calls from rescanning again
        // until ready is set.
        if (action == "status") {
            val rescan = synchronized(lock) {
                open && ready && !refreshing
            }
            if (rescan && !(stateProvider() as StorageState).active) {
                synchronized(lock) {
                    ready = false
                }
                handleCommand("refresh")
            }
        }
        if (action == "cancel") synchronized(lock) { runningTasks.forEach { it.set(true) } }
        if (action in listOf("refresh", "start", "start_copy")) {
            val candidate = AtomicBoolean(false)
            val refresh = action == "refresh"
            val startSequence = Ref.IntRef()
            val startAllowed = synchronized(lock) {
                // A refresh is refused while another refresh runs, and nothing is accepted once
                // open is false.
                if (!open || action == "refresh" && refreshing) {
                    false
                } else {
                    if (action == "refresh") refreshing = true else {
                        // For example, with sequence at 3 a start gets 4; if another start gets 5
                        // before the first finishes, the first one's finishTask leaves exporting
                        // true.
                        startSequence.element = ++sequence
                        exporting = true
                    }
                    activeCount++
                    if (!refresh) startCount++
                    runningTasks += candidate
                    true
                }
            }
            // The async check runs outside the lock, after the bookkeeping is in place.
            if (startAllowed && !refresh) asyncCheck.runCheck()
            if (startAllowed) {
                try {
                    executor.execute(ExportJob(candidate, action, this, startSequence, 1))
                } catch (e: RejectedExecutionException) {
                    finishTask(candidate, action, startSequence.element)
                }
            }
        }
        // A failing or non-string provider yields an empty directory.
        val directory = runCatching { directoryProvider() as String }.getOrDefault("")
        return synchronized(lock) {
            "{\"available\":" + available +
                ",\"active\":" + (activeCount > 0) +
                ",\"exporting\":" + exporting +
                ",\"copying\":" + copying +
                ",\"estimated_bytes\":" + estimatedBytes +
                ",\"copied\":" + copied +
                ",\"total\":" + total +
                ",\"copied_bytes\":" + copiedBytes +
                ",\"directory\":" + quoteJson(directory) +
                ",\"revision\":" + revision +
                ",\"result\":" + resultJson +
                "}"
        }
    }

    fun finishTask(candidate: AtomicBoolean, action: String, submittedSequence: Int) {
        val refresh = action == "refresh"
        synchronized(lock) {
            activeCount--
            runningTasks -= candidate
            // A refresh always clears refreshing; a start clears exporting only while it is still
            // the latest one.
            if (action == "refresh") refreshing = false else if (submittedSequence == sequence) exporting = false
            if (!refresh && startCount > 0) startCount--
        }
        if (!refresh) asyncCheck.runCheck()
    }
}
