/*
 * Bridges folder, scan and database-status actions to a frontend, and holds the scan state shared
 * between the calling thread and the background scan and rematch threads. handleCommand routes
 * each frontend command to removal, addFolder or startScan. startScan checks permission, session
 * identity and the closed and rematching flags under lock. It then marks the scan unfinished in
 * global settings, publishes fresh progress and hands the work to a background thread. progress,
 * notice and contentChanged sit behind stateLock and are read back by progressJson, and generation
 * lets snapshot notice a scan that starts between its reads.
 */
package app.bridge

import android.os.Environment
import android.util.Log
import app.library.WebDavClient
import app.library.ExportScanState
import app.library.DefaultSession as LocationAdded
import app.library.ExtraSession as LocationSynonym
import app.library.ScanNotice
import app.library.ScanProgress
import app.library.NotADirectory as SubtreeBlocked
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import app.bridge.FolderScanTask as LibraryScanRunnable

/**
 * 文件夹 / 扫描 / 数据库状态相关的桥接动作，以及会话内共享的扫描状态
 * （扫描线程、重匹配线程、进度快照、收尾摘要）。
 */
class FolderSession(
    @JvmField val lock: Any,
    @JvmField val host: BridgeThunk,
    @JvmField val notifier: BridgeConsumer,
    @JvmField val scanCallback: OperationFunction0,
) {

    @JvmField var counter: Int = 0

    var stamp: Long = 0L

    /** 取消当前扫描的请求标志，由后台扫描线程读取。 */
    @Volatile
    @JvmField var cancelled: Boolean = false

    /** 为 true 时，权限就绪后若上次扫描标记为未完成，则自动重新扫描。 */
    @Volatile
    var rescanPending: Boolean = false

    /** 后台重匹配线程句柄。 */
    @Volatile
    var rematchThread: Thread? = null

    /** 重匹配进行中；期间拒绝启动扫描。 */
    @Volatile
    var rematching = false

    /** 扫描正在启动（尚未交给后台线程）。 */
    @Volatile
    var scanning: Boolean = false

    /** 后台扫描线程句柄。 */
    @Volatile
    var scanThread: Thread? = null

    /** 后台扫描进行中；变化后调用 scanCallback。 */
    @Volatile
    @JvmField var scanActive: Boolean = false

    /** 关停标记：置位后不再启动扫描或重匹配。 */
    @Volatile
    @JvmField var closed: Boolean = false

    /** 数据库问题描述；null 表示无问题。 */
    @Volatile
    var dbIssue: String? = null

    /** 上次检查到的存储权限；null 表示尚未检查。 */
    var lastPermission: Boolean? = null

    @JvmField var mediaRoot: File? = null

    /** 保护 progress / notice / contentChanged。 */
    @JvmField val stateLock = Any()

    /** 当前扫描进度。 */
    @JvmField var progress: ScanProgress = ScanProgress(
        active = false,
        phase = "finding",
        found = 0,
        done = 0,
        total = 0,
        listed = 0,
    )

    /** 最近一次扫描收尾摘要的 JSON。 */
    @JvmField var notice: String = "{\"id\":-1,\"show\":false}"

    /** 文件夹内容有变化时置 true，随进度一并上报。 */
    @JvmField var contentChanged: Boolean = true

    /** 扫描世代：启动扫描时加一，启动失败时再加一。 */
    @JvmField val generation = AtomicLong()

    /** 扫描状态快照；读取期间世代变化或仍在扫描时标为不确定。 */
    fun snapshot(): ExportScanState {
        // Generation is read before and after isScanning. For example, if begin is 3 and startScan
        // raises it to 4 before end is read, the state is reported as uncertain even though active
        // was read as false.
        val begin = generation.get()
        val active = isScanning()
        val end = generation.get()
        return ExportScanState(end, active || begin != end)
    }

    /**
     * 检查存储权限：与上次不同时刷新可达性并通知上层；
     * 权限就绪且上次扫描未完成时自动重新扫描。
     */
    fun checkPermission() {
        // After shutdown, permission changes are neither recorded nor announced.
        if (closed) return
        // changed holds the current all-files-access state, not a difference.
        val changed = Environment.isExternalStorageManager()
        val remember = lastPermission
        lastPermission = changed
        // The first check only records the value. Later, a flip such as true to false refreshes
        // availability and sends three notifications, and a repeat of the same value sends none.
        if (remember != null && remember != changed) {
            synchronized(lock) { host.plugin.session?.keyCache?.refreshAvailability(changed) }
            notifier.invoke("permission_changed")
            notifyFoldersChanged()
            notifier.invoke("cartridges_changed")
        }
        val ready = changed
        val digesting = rescanPending
        // An automatic rescan needs both current permission and rescanPending.
        if (ready && digesting) {
            val activeThread = scanThread
            // A live scan thread means the earlier scan is still running, so nothing is restarted.
            if (activeThread != null && activeThread.isAlive) return
            val session = host.plugin.session
            // startScan writes this marker before every scan, so finding it still set means the
            // earlier scan never cleared it.
            val flag = session?.storage?.syncTracker?.getGlobalSetting("扫描未完成")
            val dirty = flag == "进行中"
            if (dirty) startScan(null, recheck = false)
        }
    }

    /** 数据库有问题且需要更新时返回问题 JSON，否则返回 null。 */
    fun problemJson(): String? {
        // With no recorded issue there is nothing to report.
        val issue = dbIssue ?: return null
        val session = host.plugin.session
        val unreadable = if (session == null) { false } else {
            synchronized(lock) {
                session.userState.needsUpdate()
            }
        }
        // An issue is reported only when an open session also still needs rematching. With no
        // session, unreadable stays false and the result is null even if dbIssue is set.
        if (!unreadable) return null
        // The version fields are fixed at 1, and the detail is the quoted issue text.
        return "{\"ok\":false,\"reason\":\"unreadable\",\"db_version\":1,\"supported_version\":1,\"detail\":" +
            AppHelpers.quoteJson(issue) + ",\"backups\":[]}"
    }

    /** 扫描是否在启动中、后台线程是否存活，或进度是否仍为活动。 */
    fun isScanning(): Boolean = scanning ||
        (scanThread?.isAlive == true) ||
        synchronized(stateLock) { progress.active }

    /** 进度、收尾摘要与内容变化标志的 JSON。 */
    fun progressJson(): String {
        // All three values are copied under one lock so the JSON describes a single moment, and
        // the string is built outside the lock.
        val (p, n, c) = synchronized(stateLock) {
            val out = progress
            val text = notice
            val content = contentChanged
            Triple(out, text, content)
        }
        // notice is inserted raw because it already holds JSON, while phase is quoted.
        return "{\"active\":${p.active},\"phase\":${AppHelpers.quoteJson(p.phase)},\"found\":${p.found}" +
            ",\"done\":${p.done},\"total\":${p.total},\"listed\":${p.listed},\"notice\":$n,\"content_changed\":$c}"
    }

    /** 库的就绪状态 JSON；会话未打开时根据问题描述给出原因。 */
    fun readyStatus(problemDetail: String, preparing: Boolean): String {
        val session = host.plugin.session
        if (session == null) {
            // The substring checks run in order, so a detail that matches both phrases yields
            // upgrade_failed. A blank detail gives an empty reason, and any other text gives
            // unreadable.
            val reason = if (problemDetail.contains("升级失败", false)) { "upgrade_failed" } else if (problemDetail.contains("比应用新", false)) { "newer" } else if (problemDetail.isBlank()) { "" } else { "unreadable" }
            return "{\"ready\":false,\"preparing\":$preparing,\"db_ok\":false" +
                ",\"problem\":${AppHelpers.quoteJson(problemDetail)},\"reason\":\"$reason\"" +
                ",\"permission\":false,\"folder_count\":0,\"needs_rematch\":false,\"absent\":[]}"
        }
        // Each of the following reads takes the lock on its own, so the values can come from
        // slightly different moments.
        val perm = Environment.isExternalStorageManager()
        val avail = synchronized(lock) { session.keyCache.refreshAvailability(perm) }
        val rematch = synchronized(lock) { session.userState.needsUpdate() }
        val folderCount = synchronized(lock) { session.storage.catalogCache.getAll().size }
        // dbOk follows problemJson, so a recorded issue that needs no rematch still counts as OK.
        val dbOk = problemJson() == null
        val before = dbIssue
        // A null issue is sent as an empty string.
        val problem = AppHelpers.quoteJson(if (before == null) { "" } else { before })
        val reason = if (dbOk) { "" } else { "unreadable" }
        val absent = avail.absentNames.joinToString(prefix = "[", postfix = "]") { AppHelpers.quoteJson(it) }
        return "{\"ready\":true,\"preparing\":false,\"db_ok\":$dbOk" +
            ",\"problem\":$problem,\"reason\":\"$reason\",\"permission\":$perm" +
            ",\"folder_count\":$folderCount,\"needs_rematch\":$rematch,\"absent\":$absent}"
    }

    /** 数据库版本状态 JSON；会话未打开且不在准备中时报告失败原因。 */
    fun databaseStatus(problemDetail: String, preparing: Boolean): String {
        // While preparing, a missing session is not reported as a failure, and the OK response is
        // returned instead.
        if (host.plugin.session == null && !preparing) {
            // Unlike readyStatus, a blank detail here maps to unreadable rather than to an empty
            // reason.
            val reason = if (problemDetail.contains("升级失败", false)) { "upgrade_failed" } else if (problemDetail.contains("比应用新", false)) { "newer" } else { "unreadable" }
            return "{\"ok\":false,\"reason\":\"" + reason + "\",\"db_version\":0,\"supported_version\":1,\"detail\":" +
                AppHelpers.quoteJson(problemDetail) + ",\"backups\":[]}"
        }
        return "{\"ok\":true,\"reason\":\"\",\"db_version\":1,\"supported_version\":1,\"detail\":\"\",\"backups\":[]}"
    }

    /** 关停：封住新任务、请求取消扫描，返回扫描线程供调用方等待。 */
    fun requestStop(): Thread? = synchronized(lock) {
        // Setting closed under the same lock that startScan and startRematch hold means no new job
        // can pass their closed check after this returns.
        closed = true
        // cancelled is the flag the scan thread reads. The returned handle may be null or a thread
        // that has already finished.
        cancelled = true
        scanThread
    }

    /** Cancels a running scan and returns its thread for the caller to wait on; later scans may start again. */
    fun cancelScanThread(): Thread? = synchronized(lock) {
        cancelled = true
        scanThread
    }

    /** 分发前端的文件夹命令。 */
    fun handleCommand(id: String, action: String, detail: String): String {
        when (action) {
            "remove" -> {
                // toLongOrNull gives null for empty or non-numeric text such as "abc", which
                // produces the missing code.
                val idText = id
                    val opal = idText.toLongOrNull()
                    val idLong = opal ?: return errorJson("missing")
                    val session = host.plugin.session ?: return errorJson("not_ready")
                    synchronized(lock) {
                        // Removal runs under the session lock, and both change notifications
                        // follow only after it returns.
                        session.removeLocation(idLong)
                    }
                    notifyFoldersChanged()
                    notifier.invoke("cartridges_changed")
                    return "{\"ok\":true}"
                }
            "rescan_one" -> {
                val idText = id
                    val opal = idText.toLongOrNull()
                    val idLong = opal ?: return errorJson("missing")
                    // If a scan is already running, startScan queues this folder instead of
                    // starting another scan.
                    return startScan(idLong, recheck = false)
                }
            "scan_all" -> return startScan(null, recheck = false)
            "recheck" -> return startScan(null, recheck = true)
            "recheck_root" -> {
                val idText = id
                    val opal = idText.toLongOrNull()
                    val idLong = opal ?: return errorJson("missing")
                    val session = host.plugin.session ?: return errorJson("not_ready")
                    // 根目录重新可访问时标为可用并重扫该文件夹。
                    val stillDead = synchronized(lock) {
                        val cache = session.keyCache
                        val bundle = cache.bundle
                        val row = bundle.catalogCache.getById(idLong)
                        // The row's uri is checked as a file path. A missing row or a path that is
                        // not a directory counts as still dead.
                        val back = row != null && File(row.uri).isDirectory
                        if (back) {
                            // The status is written both to the catalog row and to the key cache
                            // so the two agree.
                            bundle.catalogCache.update(row!!.copy(status = "可用"))
                            cache.setStatus("可用", idLong)
                        }
                        !back
                    }
                    // When the root is still unreachable, no notification or scan happens.
                    if (stillDead) return "{\"ok\":false,\"code\":\"still_unreadable\"}"
                    notifyFoldersChanged()
                    return startScan(idLong, recheck = false)
                }
            "cancel" -> {
                // Only the flag is set. closed stays false, so later scans can still start.
                cancelled = true
                return "{\"ok\":true}"
                }
            "add" -> return addFolder(detail)
            else -> return "{\"ok\":false,\"code\":\"unknown\"}"
        }
    }

    /**
     * The code is interpolated without escaping, and every caller passes a fixed literal.
     */
    private fun errorJson(code: String): String = "{\"ok\":false,\"code\":\"$code\"}"

    /** 添加文件夹；需要会话已打开且有存储权限。 */
    fun addFolder(uriString: String): String {
        val session = host.plugin.session ?: return errorJson("not_ready")
        if (!Environment.isExternalStorageManager()) return errorJson("no_permission")
        val folder = synchronized(lock) { session.addFolder(uriString) }
        // Only a newly added folder triggers folders_changed. A duplicate or blocked result
        // returns an error code and leaves the state untouched.
        return when (folder) {
            is LocationAdded -> {
                notifyFoldersChanged()
                "{\"ok\":true,\"code\":\"added\"}"
                }
            is LocationSynonym -> "{\"ok\":false,\"code\":\"duplicate\"}"
            is SubtreeBlocked -> "{\"ok\":false,\"code\":\"unreadable\"}"
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** 标记内容已变化并通知上层文件夹有变。 */
    fun notifyFoldersChanged() {
        // The flag is set under stateLock so progressJson sees it, and the notifier is called
        // outside that lock.
        synchronized(stateLock) { contentChanged = true }
        notifier.invoke("folders_changed")
    }

    /** 在后台线程启动重匹配；未关停、会话已打开且无重匹配进行时才启动。 */
    fun startRematch() {
        synchronized(lock) {
            val session = host.plugin.session
            if (session != null && !closed && !rematching) {
                val userState = session.userState
                // rematching is set under lock before the thread starts, so a concurrent
                // startRematch or startScan already sees it. The handle is stored after start.
                rematching = true
                val thread = Thread(JobRunnable(userState, this, session, 4), "library-rematch")
                thread.start()
                rematchThread = thread
            }
        }
    }

    /**
     * 启动后台扫描；已有扫描进行时，非 recheck 请求把该文件夹排入待扫队列。
     * 关停、会话已更换或重匹配进行中时报未就绪。
     */
    fun startScan(folderId: Long?, recheck: Boolean): String {
        // The session and permission are read before the lock. The identity check below rejects a
        // session that was replaced in the meantime.
        val session = host.plugin.session ?: return errorJson("not_ready")
        if (!Environment.isExternalStorageManager()) return errorJson("no_permission")
        synchronized(lock) {
            if (closed || host.plugin.session !== session || rematching) return errorJson("not_ready")
            val busy = scanThread
            // A non-recheck request during a busy scan is queued, with null standing for all
            // folders. A recheck request is dropped, yet both still reply ok.
            if ((busy != null && busy.isAlive) || scanning) {
                if (!recheck) session.catalogHolder.enqueue(folderId?.let { listOf(it) })
                return "{\"ok\":true}"
            }
            val holder = session.catalogHolder
            // Queued requests and pending changes from earlier are cleared under the holder's own
            // lock before the new scan begins.
            synchronized(holder.lock) {
                holder.rescanRequested = false
                holder.pendingChanges.clear()
            }
            // scanning and the generation bump come before the thread exists, so isScanning and
            // snapshot already see the start.
            scanning = true
            generation.incrementAndGet()
            try {
                // This nested block takes the same lock again, which the JVM allows because
                // monitors are reentrant.
                synchronized(lock) {
                    cancelled = false
                    // 先标记扫描进行中，扫描完整结束后才清除。
                    session.storage.syncTracker.putGlobalSetting("扫描未完成", "进行中")
                    // The listed count from the resolver seeds the new progress, and every other
                    // counter restarts at zero.
                    val totalPaths = session.fileResolver.stats().listed
                    synchronized(stateLock) {
                        progress = ScanProgress(active = true, phase = "finding", found = 0,
                            done = 0, total = 0, listed = totalPaths)
                    }
                }
                notifier.invoke("scan_changed")
                scanActive = true
                scanCallback.invoke()
                // The thread is started before its handle is stored. scanning stays true until the
                // finally block, which runs after scanThread is set, so isScanning shows no gap.
                val t = Thread(LibraryScanRunnable(session, folderId, recheck, this))
                t.name = "library-scan"
                t.start()
                scanThread = t
            } catch (e: Exception) {
                // 启动失败：撤回进行中状态。
                generation.incrementAndGet()
                scanActive = false
                scanCallback.invoke()
                Log.e("FolderSession", "scan", e)
                // Without clearing active, isScanning would keep reporting a scan that never ran.
                synchronized(stateLock) { progress = progress.copy(active = false) }
                return errorJson("not_ready")
            } finally {
                scanning = false
            }
        }
        return "{\"ok\":true}"
    }

    companion object {
        /** 扫描收尾摘要的 notice JSON。 */
        @JvmStatic
        fun noticeJson(id: Int, show: Boolean, cancelled: Boolean, summary: ScanNotice): String {
            // Each element is cast to String, so a non-String entry throws a ClassCastException.
            val absent = summary.absentFolders.joinToString(prefix = "[", postfix = "]") { AppHelpers.quoteJson(it as String) }
            val errors = summary.readErrorFolders.joinToString(prefix = "[", postfix = "]") { AppHelpers.quoteJson(it as String) }
            // removed comes from removedFiles, nongames from nonGames and media from
            // mediaPackMissing.
            return "{\"id\":$id,\"show\":$show,\"cancelled\":$cancelled,\"first\":${summary.firstScan}" +
                ",\"cartridges\":${summary.cartridges},\"added\":${summary.added},\"removed\":${summary.removedFiles}" +
                ",\"unreadable\":${summary.unreadable},\"nongames\":${summary.nonGames}" +
                ",\"absent\":$absent,\"errors\":$errors,\"media\":${summary.mediaPackMissing}}"
        }
    }
}

// Whether the library's user data still needs matching again against the catalog.
private fun WebDavClient.needsUpdate(): Boolean = needsNormalization()

// The library DAO's ROM folder calls under the names this session uses.
private fun app.library.LibraryDao.getAll(): List<app.library.RomFolderRow> = listRomFolders()

/**
 * A null result is treated as a missing folder by recheck_root.
 */
private fun app.library.LibraryDao.getById(romFolderId: Long): app.library.RomFolderRow? = findRomFolder(romFolderId)

/**
 * recheck_root uses this to persist the restored status.
 */
private fun app.library.LibraryDao.update(folder: app.library.RomFolderRow) = updateRomFolder(folder)
