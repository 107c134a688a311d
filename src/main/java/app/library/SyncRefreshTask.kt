/*
 * Runs one update check and writes its result into the shared UpdateTask host. The check itself
 * runs without host.lock. Under the lock it sets state, reason, candidate and the transfer task.
 * The listener then gets a fresh snapshot after the lock is released.
 */
package app.library

/** 检查返回前校验 generation; 结果回写集中这里. */
class SyncRefreshTask(
    private val host: UpdateTask,
    private val generation: Long,
    private val request: ScanSource,
    private val force: Boolean,
) : Runnable {
    override fun run() {
        // An exception from the gate becomes Failed2 with reason offline, so a thrown check still
        // reaches the state update.
        val result = try {
            SyncCodec.resolveRolloutGate(
                request.summary(),
                host.currentVersionSupplier(),
                host.sdkLevelSupplier(),
                host.expectedSignatureSupplier(),
                force,
                host.packageNameSupplier,
            )
        } catch (_: Exception) {
            Failed2("offline")
        }
        synchronized(host.lock) {
            // A stale generation returns before any state changes and before the listener fires.
            if (generation != host.generation) return
            val found = result is Available
            val entry = when (result) {
                is Available -> result.apk
                is CurrentApk -> result.apk
                is Incompatible -> result.apk
                is RejectedResult2 -> result.apk
                else -> null
            }
            val previous =
                host.candidate?.artifact
            // Compares the new artifact with the current candidate by url, size and sha256. For
            // example, a re-check that finds the same apk gives true.
            val unchanged = entry != null && previous != null &&
                    previous.url == entry.artifact.url &&
                    previous.sizeBytes == entry.artifact.sizeBytes &&
                    previous.sha256 == entry.artifact.sha256
            // The state the existing transfer task reports, or empty when there is no task.
            val preserved = host.task?.toJson()?.optString("state") ?: ""
            host.stale =
                false
            when (result) {
                is Failed2 -> {
                    host.state = "failed"
                    host.reason = result.reason
                    // With a known version and a previous state other than idle or checking, a
                    // failure keeps the candidate and only marks it stale. Otherwise the candidate
                    // and file are cleared.
                    if (host.versionName.isNotEmpty() && host.previousState.isNotEmpty() &&
                        host.previousState != "idle" && host.previousState != "checking"
                    )
                        host.stale = true
                    else {
                        host.previousState = ""
                        host.loadCandidate(null)
                        host.candidate = null
                        host.file = null
                    }
                }

                NoUpdate -> {
                    host.cacheDirSupplier().let {
                        PackageHelpers.deleteStaleFiles(it, listOfNotNull(host.candidate?.artifact))
                    }
                    host.previousState = ""
                    host.state = "unavailable"
                    host.reason = ""
                    host.loadCandidate(null)
                    host.candidate = null
                    host.file = null
                }

                is CurrentApk -> {
                    host.previousState = ""
                    host.state = "current"
                    host.reason = ""
                    host.loadCandidate(result.apk)
                    host.candidate = null
                    host.file = null
                }

                is Incompatible -> {
                    host.previousState = ""
                    host.state = "incompatible"
                    host.reason = "min_sdk"
                    host.loadCandidate(result.apk)
                    host.candidate = null
                    host.file = null
                }

                is RejectedResult2 -> {
                    host.previousState = ""
                    host.state = "rejected"
                    host.reason = result.reason
                    host.loadCandidate(result.apk)
                    host.candidate = null
                    host.file = null
                }

                is Available -> {
                    // An unchanged artifact whose task is ready, cancelled, interrupted or
                    // handed_off keeps that state, or permission if that was the previous state.
                    // Anything else becomes available with a new candidate and zero bytes
                    // received.
                    if (
                        unchanged && preserved in listOf(
                            "ready",
                            "cancelled",
                            "interrupted",
                            "handed_off"
                        )
                    ) host.state =
                        if (host.previousState == "permission") "permission" else preserved
                    else {
                        host.state = "available"; host.loadCandidate(result.apk)
                        host.candidate = result.apk; host.received = 0L
                    }
                    host.previousState = ""
                    host.reason = ""
                }
            }
            // The task is rebuilt from the entry, or nulled without one, when there is no failure
            // and the artifact changed or is not Available. For example, CurrentApk with the same
            // artifact is rebuilt.
            if (host.task != null && result !is Failed2 && (!unchanged || !found)) {
                host.file = null
                host.task = entry?.let { apk ->
                    TransferTask(apk.artifact.sizeBytes, "apk", apk.versionName).apply {
                        setStage(host.state); setState(host.state)
                    }
                }
            }
            // Every result that passes the generation check updates checkedAt and clears active.
            host.checkedAt = host.tickSource()
            host.active = false
        }
        host.listener(host.snapshot())
    }
}
