/*
 * Decides per category whether a pack is current, needs an app upgrade, or can be fetched whole or
 * as a delta, and then carries out that fetch. PackRefreshTask calls loadManifest, which reads the
 * manifest outside the lock. If its generation still matches, applyManifest rebuilds every status
 * through computeBaseStatus and caches the JSON in lastJson. applyUpdate resolves one category's
 * choice under the lock, downloads outside it, then passes the staged file to the open or delta
 * callback. Until an apply succeeds, ready stays false and applyUpdate and recordPackVersion
 * decline to act.
 */
package app.library

import android.util.Log
import app.library.ManifestState as LoadResult
import app.library.ScanChange as PackStatus
import app.library.TransferTask as ProgressListener
import app.library.UpdateEndpoints as PackDownloads
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Tracks the release-pack update status of each category: applies a loaded manifest against the
 * installed version labels, downloads and swaps in updates, and builds the status JSON (each
 * pack's status plus its `installed` state).
 */
class PackUpdateManager {

    /**
     * Held while a loaded manifest is applied, while recordPackVersion and resolveStatus run, and
     * while PackRefreshTask clears refreshing and reads lastJson.
     */
    val lock = Any()

    // 最近一次应用的清单；清单不可用时为 null，ready=false。
    var manifest: ReleasePacks? = null
    /**
     * buildStatusJson reads this with getValue, so it must hold a status for every category before
     * that method is called.
     */
    private var statuses: Map<String, PackStatus> = emptyMap()
    // 每个类别已安装的版本标签（Absent = 未安装该包）。
    var installed: Map<String, TransferResult> = emptyMap()
    /**
     * Set only at the end of a successful applyManifest; a Failed load leaves it false, so
     * resolveStatus and recordPackVersion decline to act.
     */
    private var ready = false
    // 清单代数：loadManifest 仅在代数未变时应用读取结果。
    var generation = 0L
    /**
     * The most recent status or failure JSON; PackRefreshTask hands it to its notify callback
     * after each refresh.
     */
    var lastJson = ""
        private set

    // The same state under the names PackDownloader reads and clears it by.
    var stateJson: String
        get() = lastJson
        set(value) { lastJson = value }
    var completed: Boolean
        get() = ready
        set(value) { ready = value }
    var available: Map<String, PackStatus>
        get() = statuses
        set(value) { statuses = value }

    /** True while a [PackRefreshTask] is queued or running; guarded by [lock]. */
    var refreshing = false

    /** Runs the manifest refreshes one at a time. */
    val executor: Lazy<ExecutorService> = lazy { Executors.newSingleThreadExecutor() }

    /**
     * Emits one entry per category in allCategories; getValue throws if any category lacks a
     * status. The full and delta choices add download_bytes from the chosen artifact, and
     * Unavailable carries no schema info. A missing install state is reported as Absent.
     */
    fun buildStatusJson(): String {
        val root = JSONObject().put("ok", true)
        val packs = JSONObject()
        val manifest = manifest
        for (category in SyncCategories.allCategories) {
            val status = statuses.getValue(category)
            val section = manifest?.let { SyncUtils.selectSection(it, category) }
            val installState = installed[category] ?: Absent
            val entry = JSONObject()
            when (status) {
                Unavailable -> entry.put("status", "unavailable")
                RequiresUpgrade -> {
                    entry.put("status", "requires_apk_upgrade")
                    SyncUtils.putSchemaInfo(entry, section)
                }
                Current -> {
                    entry.put("status", "current")
                    SyncUtils.putSchemaInfo(entry, section)
                }
                is CheatChange -> {
                    entry.put("status", "full_choice")
                    SyncUtils.putSchemaInfo(entry, section)
                    entry.put("download_bytes", status.change.sizeBytes)
                }
                is SettingsChange -> {
                    entry.put("status", "delta_choice")
                    SyncUtils.putSchemaInfo(entry, section)
                    entry.put("download_bytes", status.change.sizeBytes)
                }
            }
            entry.put("installed", SyncUtils.toStateJson(installState))
            packs.put(category, entry)
        }
        return root.put("packs", packs).toString()
    }

    /**
     * Describes the full pack the swap must match: the section's schema and data versions, the
     * hash and size of section.full, and the catalog base versions when the section has a base.
     */
    private fun toPackInfo(section: ReleasePack): ExpectedFullPack {
        val full = section.full
        val base = section.catalogBase
        return ExpectedFullPack(
            section.schemaVersion, section.dataVersion, full.sha256, full.sizeBytes,
            catalogBaseSchema = base?.schemaVersion, catalogBaseData = base?.dataVersion,
        )
    }

    /**
     * Reads the manifest without holding the lock, so a slow source does not block other callers,
     * and turns any exception into Failed("http"). The result is applied only if generation still
     * equals thisGen. A load started before generation changed is dropped, and lastJson keeps its
     * previous value.
     */
    fun loadManifest(
        tokens: Map<String, TransferResult>,
        reducedFlag: Boolean,
        thisGen: Long,
        source: ScanSource,
    ) {
        val loaded = try {
            source.summary()
        } catch (e: Exception) {
            logInfo("清单读取失败：${e.javaClass.simpleName}")
            Failed("http")
        }
        synchronized(lock) {
            if (thisGen == generation) {
                applyManifest(tokens, loaded, reducedFlag)
            }
        }
    }

    private fun applyManifest(
        tokens: Map<String, TransferResult>,
        loaded: LoadResult,
        reducedFlag: Boolean,
    ): String {
        // Clears ready, statuses and manifest before branching, so a Failed load leaves nothing
        // stale and only the failure JSON in lastJson.
        ready = false; statuses = emptyMap(); manifest = null
        val effective = when (loaded) {
            // A missing manifest is applied as a ReleasePacks with all three fields null rather
            // than as a failure, so ready still ends up true.
            MissingLoad -> ReleasePacks(null, null, null)
            is Failed -> {
                // 清单不可用：保持 ready=false，返回失败状态。
                logInfo("清单不可用：${loaded.reason}")
                return SyncUtils.failureJson("无法检查更新").also { lastJson = it }
            }
            is Ready2 -> loaded.manifest.packs
        }
        val pairs = SyncCategories.allCategories.map { category ->
            val section = SyncUtils.selectSection(effective, category)
            // Lists the schema versions accepted for each category; any other category gets an
            // empty set and would resolve to RequiresUpgrade.
            val validBase = when (category) {
                "catalog" -> CatalogSchemas.supported
                "media" -> MediaPack.defaultFlags
                "cheats" -> CheatSchemas.supported
                else -> emptySet()
            }
            val state = tokens[category] ?: Absent
            // Only an IndexedLabel counts as evidence of an install; Absent or any other state
            // leaves evidence null, which later forces the full pack.
            val installedLabel = if (state is IndexedLabel) state else null
            val evidence = installedLabel?.let {
                // 这些类别的已安装数据版本按 0 计。
                val dataVersion = if (category in VersionResetCategories.categories) 0 else it.minor
                InstalledRelease(it.label, it.major, dataVersion)
            }
            // Categories outside reducedCategories, and those without a section, become
            // Unavailable before any version comparison.
            val status: PackStatus = when {
                category !in SyncCategories.reducedCategories -> Unavailable
                section == null -> Unavailable
                // reducedFlag 下 catalog 的已安装数据版本按 0 计。
                category == "catalog" && reducedFlag ->
                    computeBaseStatus(section, evidence?.let { InstalledRelease(it.sha256, it.schemaVersion, 0) }, validBase)
                else -> computeBaseStatus(section, evidence, validBase)
            }
            category to status
        }
        // The new state is swapped in only after every category has a status, and ready is set
        // last, so resolveStatus never sees a half-built map.
        statuses = pairs.toMap()
        this.manifest = effective
        this.installed = tokens
        ready = true
        return buildStatusJson().also { lastJson = it }
    }

    /**
     * Example: a section with supported schema 3 and data 9 gives Current for installed data 9,
     * and sends installed data 7 with a known hash on to the delta search. An unsupported schema 4
     * gives RequiresUpgrade even when the installed data is current.
     */
    private fun computeBaseStatus(
        section: ReleasePack,
        currentState: InstalledRelease?,
        supportedSchemas: Set<Int>,
    ): PackStatus {
        if (section.schemaVersion !in supportedSchemas) return RequiresUpgrade
        val currentDataVersion = currentState?.dataVersion
        if (currentDataVersion != null && currentDataVersion >= section.dataVersion) return Current
        val currentSha = currentState?.sha256
        // Without an installed hash no delta can be checked, so the full pack is offered.
        if (currentSha == null || currentState == null) return CheatChange(section.full)
        // A delta qualifies only in format pm-sqlite-v1, and only when its from schema, from data
        // version and from hash all equal the installed ones.
        val candidates = section.deltas.filter {
            it.format in setOf("pm-sqlite-v1") &&
                it.fromSchemaVersion == currentState.schemaVersion &&
                it.fromDataVersion == currentState.dataVersion &&
                it.fromSha256 == currentSha
        }
        // Among the matches the smallest artifact wins: deltas of 5000000 and 2000000 bytes give
        // the 2000000-byte one.
        if (candidates.isNotEmpty()) return SettingsChange(candidates.minBy { it.artifact.sizeBytes }.artifact)
        return CheatChange(section.full)
    }

    /**
     * The stored IndexedLabel has a null label, so a later manifest with newer data offers this
     * kind only the full pack.
     */
    fun recordPackVersion(kind: String, schemaVersion: Int, dataVersion: Int) {
        // 记录某类别新安装的版本，并将其标为当前版本。
        synchronized(lock) {
            if (!ready || kind !in SyncCategories.allCategories) return
            this.installed = this.installed + (kind to IndexedLabel(
                null, schemaVersion, dataVersion,
            ))
            this.statuses = this.statuses + (kind to Current)
            lastJson = buildStatusJson()
        }
    }

    /**
     * The choice comes from resolveStatus under the lock, and the download and swap run outside
     * it, so a manifest reload in the meantime does not change what is fetched. A swap error of
     * 下载中断 or 正在更新 is returned with both files kept.
     */
    fun applyUpdate(
        kind: String,
        targetFile: File,
        transferSession: (Long, Long) -> Unit,
        applyUpdate: (File, ExpectedPack, ReleaseDelta) -> DownloadResult?,
        progress: ProgressListener?,
        readyForSwap: () -> Unit,
        openDatabase: (File, ExpectedPack) -> DownloadResult,
    ): DownloadResult {
        val queued = synchronized(lock) { resolveStatus(kind) }
        if (queued is TextResult) {
            return StringError(queued.text)
        }
        queued as SaveSuccess
        targetFile.parentFile?.mkdirs()
        val staged = try {
            PackDownloads.source.load(queued.artifact, targetFile, progress, StageProgressListener(transferSession, progress, readyForSwap))
        } catch (e: Exception) {
            logInfo("下载中断：${e.javaClass.simpleName}"); return StringError("下载中断")
        }
        val result = when (staged) {
            is CancelledTransfer -> StringError("cancelled")
            is InterruptedTransfer -> StringError("下载中断")
            is FailedResult -> StringError(
                if (staged.reason == "checksum") "校验失败" else "下载中断",
            ).also {
                // Only a checksum failure deletes targetFile at download time; other failures
                // leave it in place.
                if (it.message == "校验失败") targetFile.delete()
            }
            is ReadyState2 -> {
                // A cancellation seen after staging returns before readyForSwap and leaves the
                // staged file in place.
                if (progress != null && !progress.isActive()) {
                    return StringError("cancelled")
                }
                readyForSwap()
                val verified = try {
                    val delta = queued.delta
                    // With no delta the full pack is opened directly. A delta callback that
                    // returns null counts as 校验失败, as does any exception from either callback.
                    if (delta == null) openDatabase(staged.file, queued.expected) else applyUpdate(staged.file, queued.expected, delta) ?: StringError("校验失败")
                } catch (e: Exception) {
                    logInfo("换入失败：${e.javaClass.simpleName}")
                    StringError("校验失败")
                }
                if (verified is StringError && (verified.message == "下载中断" || verified.message == "正在更新")) {
                    return verified
                }
                // Every other swap outcome, success included, removes the staged file, and also
                // targetFile unless it is the staged file.
                staged.file.delete()
                if (staged.file != targetFile) {
                    targetFile.delete()
                }
                verified
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return result
    }

    /**
     * Called under the lock by applyUpdate. Maps the stored status to a SaveSuccess naming the
     * artifact to fetch, or to a TextResult whose text applyUpdate returns as the error.
     */
    private fun resolveStatus(category: String): AttachResult {
        if (category !in SyncCategories.reducedCategories) return TextResult("没有可更新的包")
        if (!ready) return TextResult("无法检查更新")
        val section = manifest?.let { SyncUtils.selectSection(it, category) }
        return when (val status = statuses[category]) {
            null -> TextResult("无法检查更新")
            is CheatChange -> section?.let { SaveSuccess(toPackInfo(it), status.change, null) } ?: TextResult("没有可更新的包")
            is SettingsChange -> {
                val packInfo = section?.let { toPackInfo(it) }
                // The delta is looked up again by artifact equality because the status keeps only
                // the artifact; if the manifest no longer lists it, nothing is offered.
                val delta = section?.deltas?.firstOrNull { it.artifact.equals(status.change) }
                if (section != null && delta != null) SaveSuccess(packInfo!!, status.change, delta)
                else TextResult("没有可更新的包")
            }
            Unavailable -> TextResult("没有可更新的包")
            RequiresUpgrade -> TextResult("先升级应用")
            Current -> TextResult("已是当前版本")
            else -> throw NoWhenBranchMatchedException()
        }
    }

}

private fun logInfo(message: String) {
    Log.i("PackUpdateManager", message)
}

/** Loads the release manifest for [holder], then clears its refreshing flag and hands on the new state. */
class PackRefreshTask(
    private val holder: PackUpdateManager,
    private val installed: Map<String, TransferResult>,
    private val metered: Boolean,
    private val generation: Long,
    private val source: ScanSource,
    private val notify: (String) -> Any?,
) : Runnable {
    /**
     * The finally block clears refreshing and reports lastJson even when loadManifest throws or
     * its result was dropped for a stale generation, and notify runs after the lock is released.
     */
    override fun run() {
        try {
            holder.loadManifest(installed, metered, generation, source)
        } finally {
            val json = synchronized(holder.lock) {
                holder.refreshing = false
                holder.lastJson
            }
            notify(json)
        }
    }
}
