/*
 * Tracks one save or load request at a time for a JournalStore and commits its result. The begin
 * calls issue increasing ids. completeLoad or applyWrite settles a load, and applyWrite commits
 * through the store, keeping the history flag in lastResult when the commit throws. loadSlot reads
 * and checks one slot, and recoverTempFiles repairs the directory and resets all request state.
 */
package app.lorbetix

import app.capture.DecodeEmpty
import app.capture.DecodeResult
import app.capture.HistoryRetention
import app.capture.OkStateImage
import com.rallezo.state.StateContainer

class SaveSlotManager(val directory: JournalStore) {
    /**
     * Ids come from ++counter, so the first request gets 1 and later ones keep rising for this
     * manager.
     */
    var counter = 0L
    var pendingSave: SaveRequest? = null
    var pendingLoad: LoadRequest? = null
    var busy = false
    /**
     * Non-null only after a commit has failed. It blocks new requests until a retry with the same
     * flag succeeds or recoverTempFiles runs.
     */
    var lastResult: Boolean? = null

    /** 当前进行中读档请求的 id,没有时为 null。 */
    fun getPendingLoadId(): Long? = pendingLoad?.id

    fun beginLoad(kind: SaveSlot, approved: HistoryRetention?): Long {
        // Both checks throw IllegalArgumentException, so callers must finish or recover the
        // previous request first.
        require(lastResult == null) { "读档事务尚未收尾" }
        require(pendingSave == null && pendingLoad == null) { "已有进行中的存取档请求" }
        val id = ++counter
        pendingLoad = LoadRequest(id, kind, approved)
        return id
    }

    fun beginSave(kind: SaveSlot, approved: HistoryRetention?): Long {
        require(lastResult == null) { "读档事务尚未收尾" }
        require(pendingSave == null && pendingLoad == null) { "已有进行中的存取档请求" }
        val id = ++counter
        pendingSave = SaveRequest(id, kind, approved)
        return id
    }

    fun completeLoad(id: Long): Boolean {
        val request = pendingLoad ?: return false
        // A stale or unknown id leaves the pending load untouched.
        if (request.id != id) return false
        pendingLoad = null
        busy = false
        return true
    }

    fun applyWrite(id: Long, updateHistory: Boolean): IoResult {
        val request = pendingLoad
        if (request != null && request.id != id) return IoNothing
        if (request == null && lastResult == null) return IoNothing
        // Retry path: with no pending load, only a call whose updateHistory matches the failed one
        // goes on, and its id is not checked. For example, after a failed commit with true, a call
        // with false returns IoNothing.
        if (request == null && lastResult != null && lastResult != updateHistory) {
            return IoNothing
        }
        lastResult = updateHistory
        // The pending load is cleared before the commit, so a commit that throws leaves only
        // lastResult to drive the retry.
        if (request?.id == id) {
            pendingLoad = null
            busy = false
        }
        try {
            directory.commitLoad(updateHistory)
            lastResult = null
            busy = false
            return WriteSuccess(updateHistory)
        } catch (ex: Exception) {
            // 失败时保留 lastResult,可用同一结果再次提交
            return IoFailed(updateHistory, ex)
        }
    }

    fun loadSlot(kind: SaveSlot): LoadResult {
        // A missing slot gives Failed, while an empty, undecodable or out-of-version image gives
        // Rejected.
        val encoded = directory.readKind(kind) ?: return LoadResult.Failed
        if (encoded.isEmpty()) return LoadResult.Rejected
        when (val decoded = decoder(encoded)) {
            is DecodeEmpty -> return LoadResult.Rejected
            is OkStateImage -> {
                val image = decoded.image
                val current = verifier(image.coreId, image.stateVersion)
                if (!current) return LoadResult.Rejected
                // Copied so the returned payload does not share the decoded image's array.
                val payload = image.state.copyOf()
                val meta = directory.loadKind(kind)
                return ReadyState(payload, meta)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** 把槽位字节解码为状态镜像。 */
    val decoder: (ByteArray) -> DecodeResult = { data -> StateContainer.readSafely(data) }

    /** 判断镜像的核心与状态版本是否仍然可用。 */
    val verifier: (String, Long?) -> Boolean = { coreId, version -> isStateVersionCurrent(coreId, version) }

    /** 恢复未完成的提交、删除残留的 .tmp 文件,并清空所有进行中的请求。 */
    fun recoverTempFiles() {
        directory.recoverQuick()
        EmuHelpers.recoverCommitFiles(
            directory.directory,
            directory.base,
            { file, bytes -> directory.writeAtomic(file, bytes) },
            { source, target -> JournalStore.moveAtomically(source, target) },
            directory.syncDirectory,
            directory.rawNames,
        )
        val files = directory.directory.listFiles() ?: emptyArray()
        for (file in files) {
            if (!file.isFile || !file.name.endsWith(".tmp")) continue
            val base = if (directory.rawNames) {
                file.name.removeSuffix(".tmp")
                    .let { name ->
                        SaveSlot.entries.any { it.suffix == name } ||
                            name in listOf("", "session") ||
                            name.startsWith("") ||
                            name.startsWith("") ||
                            name.startsWith("undo.")
                    }
            } else {
                file.name.startsWith(directory.base + ".")
            }
            if (base) file.delete()
        }
        // Reset last, after the directory is repaired, so the begin calls are allowed again.
        lastResult = null
        busy = false
        pendingSave = null
        pendingLoad = null
    }

    /** Only mGBA states of format 0x01000000..0x01000007 load in this core. */
    private fun isStateVersionCurrent(coreId: String, version: Long?): Boolean =
        coreId == "mgba" && version != null && version in 16777216L..16777223L
}
