/*
 * Prepares a built-in GBA launch and returns a BuiltinLaunch. It first checks that the platform is
 * available, settles pending sync work and resolves the library row to a playable version. It then
 * obtains a ROM URI, either from the stored bare file or from a SHA-1-verified copy staged out of
 * an archive, and prepares a save directory named by the content SHA-1. Under SaveFiles.LOCK it
 * commits saves, records an unsettled play session, exports cheats and writes a hold file before
 * returning. Every failure surfaces as ParseFailure with a user-facing message, and nanoTime
 * checkpoints are logged as per-phase microseconds.
 */
package app.library

import android.net.Uri
import android.util.Log
import app.lorbetix.EmuHelpers
import app.language.ArchiveSupport
import app.platform.Fields
import app.platform.PlatformCatalog
import app.platform.PlatformResolution
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

/** 内置启动的前置准备：等结算、解析库文件、取出 ROM、准备存档目录、建 play_session 并导出作弊码。任何失败经 [ParseFailure] 抛出。 */
class RomLauncher internal constructor(
    private val db: LibraryDatabase,
    private val repo: IdentificationRepository,
    private val clock: SystemClock,
    private val romRoot: File,
    private val accountId: String,
    private val cacheDir: File,
    private val syncGate: SyncGate,
    private val localStore: LocalStore,
) {
    /** 库文件用 uri 串 + member_path，裸文件用路径串。loadEntry 按库里存的 URI 读出压缩包字节。 */
    fun prepareLaunch(
        romFileId: Long, startFresh: Boolean, entryNameIn: String?, uiSoundEnabled: Boolean, palette: String?,
        loadEntry: (String) -> ByteArray,
    ): BuiltinLaunch {
        // 内置启动只支持 GBA：平台不可用时带原因失败
        val resolved = PlatformCatalog.resolvePlatform(EmuHelpers.getSettings(), "gba")
        // A null platform aborts the launch, and the resolver's reason becomes the ParseFailure
        // message.
        if (resolved.platform == null) throw ParseFailure(resolved.reason)
        val t0 = System.nanoTime()
        syncGate.settlePending(true, null)
        val tSettle = System.nanoTime()
        // The block yields null when the file row is missing, the identification outcome is "非游戏",
        // no best version exists, or its status is not "可用"; every one of these cases ends in the
        // same ParseFailure.
        val cartridge = run {
            // 结论为「非游戏」的不走内置启动；只取状态为「可用」的版本。
            val file = db.catalogCache.findCartridgeRomFile(romFileId)
            if (file == null) null else {
                val id = db.cheatsCache.findIdentificationResult(romFileId)
                val entry = if (id?.outcome == "非游戏") null else repo.pickBestVersion(db.catalogCache, romFileId, true)
                if (entry == null || entry.status != "可用") null else {
                    val title = repo.resolveTitle(file, id, entry)
                    // The version note is queried only for outcome "版本" with a versionId;
                    // otherwise it stays null and writeInfoFile skips that line.
                    val note = if (id?.outcome == "版本" && id.versionId != null) {
                        repo.queryScalarString("SELECT note FROM catalog.game_version WHERE version_id = ?", id.versionId)
                    } else null
                    CartridgeLaunch(
                        romFileId = file.romFileId, sha1 = file.sha1, size = file.size,
                        documentUri = entry.documentUri, memberPath = entry.memberPath,
                        fileName = entry.fileName, displayName = title, versionNote = note,
                    )
                }
            }
        } ?: throw ParseFailure("这个文件现在读不到")

        val sha1Hex = cartridge.sha1.toHexString()
        // Only exactly 40 characters from 0-9 and a-f pass, because this string names the save
        // directory, the cached ROM, the info file and the hold file.
        if (sha1Hex.length != 40 || !sha1Hex.all { it in '0'..'9' || it in 'a'..'f' }) {
            throw ParseFailure("存档基名不是内容 SHA-1")
        }
        SaveBackups(db, romRoot).registerBackupsQuietly(sha1Hex)
        val tQuery = System.nanoTime()

        val romUri: String
        var readUs = 0L
        var inflateUs = 0L
        var hashUs = 0L
        var stageUs = 0L
        // An empty memberPath means the ROM is a bare file, not an archive member.
        if (cartridge.memberPath.isEmpty()) {
            // 裸文件：直接用库里存的 URI；存的是路径时转成 file:// URI
            val stored = cartridge.sourceUri.trim()
            romUri = if (!stored.startsWith("content:") && !stored.startsWith("file:")) {
                Uri.fromFile(File(stored)).toString()
            } else {
                stored
            }
        } else {
            // 压缩包内：先复用同 SHA-1 的暂存副本；缺失或校验不符时才解压并暂存
            val tStart = System.nanoTime()
            val cached = run {
                val candidate = File(cacheDir, "$sha1Hex.gba")
                // The candidate cacheDir/<sha1>.gba is reused only when it exists, its length
                // equals the recorded size and its streamed SHA-1 matches; any read error yields
                // null and falls through to extraction.
                if (!candidate.isFile || candidate.length() != cartridge.size) return@run null
                try {
                    val digest = MessageDigest.getInstance("SHA-1")
                    candidate.inputStream().use { input ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                        }
                    }
                    candidate.takeIf { digest.digest().toHexString() == sha1Hex }
                } catch (cause: Exception) {
                    null
                }
            }
            // hashUs starts with the cache-check time, and readUs later subtracts it because both
            // are measured from tStart.
            hashUs = (System.nanoTime() - tStart) / 1_000
            val romFile = if (cached != null) {
                cached
            } else {
                val archiveBytes = try {
                    loadEntry(cartridge.sourceUri)
                } catch (cause: ParseFailure) {
                    throw cause
                } catch (cause: Exception) {
                    throw ParseFailure(cause.message ?: "压缩包读不到")
                }
                val tRead = System.nanoTime()
                readUs = (tRead - tStart) / 1_000 - hashUs
                val bytes = try {
                    // The archive is read entirely into memory and wrapped as a seekable channel;
                    // a null result from readAvdb means the member is absent.
                    SeekableInMemoryByteChannel(archiveBytes).use {
                        ArchiveSupport.readAvdb(cartridge.sourceFileName, it, cartridge.memberPath)
                    }
                } catch (cause: Exception) {
                    throw ParseFailure(cause.message ?: "压缩包读不了")
                } ?: throw ParseFailure("压缩包里没有这份 ROM")
                val tInflate = System.nanoTime()
                inflateUs = (tInflate - tRead) / 1_000
                // 解出的 ROM 必须与库里记录的 SHA-1 和大小一致
                if (!MessageDigest.getInstance("SHA-1").digest(bytes).contentEquals(cartridge.sha1) ||
                    bytes.size.toLong() != cartridge.size
                ) {
                    throw ParseFailure("解出来的 ROM 和库里的不是同一份")
                }
                val tHash = System.nanoTime()
                hashUs += (tHash - tInflate) / 1_000
                val staged = try {
                    PackUtils.writeTempGba(cacheDir, sha1Hex, bytes)
                } catch (cause: Exception) {
                    throw ParseFailure(cause.message ?: "暂存目录写不了")
                }
                stageUs = (System.nanoTime() - tHash) / 1_000
                staged
            }
            romUri = Uri.fromFile(romFile).toString()
        }
        val tRom = System.nanoTime()
        // Saves are keyed by content, so the same ROM stored in different places shares one save
        // directory.
        val saveDir = File(romRoot, sha1Hex)
        try {
            SyncFileUtils.ensureDirectory(saveDir)
        } catch (cause: IOException) {
            // 存档目录建不出来或写不了时直接失败
            throw ParseFailure(if (saveDir.isDirectory) "存档目录写不了" else "存档目录建不出来")
        }
        // Writability is checked even after ensureDirectory succeeds.
        if (!saveDir.canWrite()) throw ParseFailure("存档目录写不了")
        // Every step from committing saves through building BuiltinLaunch holds SaveFiles.LOCK,
        // and the block's value is the return value.
        return synchronized(SaveFiles.LOCK) {
            try {
                // Commit, ROM-size verification and the SHA-1-specific settle share one catch, so
                // any exception among them reports "存档目录写不了".
                SaveFiles.commitSaveFile(saveDir)
                PackUtils.verifySaveRomSize(cartridge.size, saveDir)
                syncGate.settlePending(true, cartridge.sha1)
            } catch (cause: Exception) {
                throw ParseFailure("存档目录写不了")
            }
            writeInfoFile(saveDir, sha1Hex, cartridge)

            val sessionId = UUID.randomUUID().toString()
            val startedAt = clock.epochMs()
            // The session starts with settled=false and no duration or end method.
            db.settingsCache.insertPlaySession(
                PlaySession(
                    sessionId = sessionId, sha1 = cartridge.sha1, size = cartridge.size,
                    sourceDevice = accountId, launchKind = "内置", retroarchPackage = null, core = null,
                    startedAt = startedAt, playDurationMs = null, settled = false, endMethod = null,
                )
            )
            val globalRow = db.syncTracker.globalSettings()
            // Global settings are combined with this ROM's overrides; the merge rule belongs to
            // CoreOptions.buildSettings.
            val settings = CoreOptions.buildSettings(
                globalRow,
                db.syncTracker.settingsFor(cartridge.romFileId),
            )
            val tSave = System.nanoTime()
            // 导出作弊码到存档旁（传给客户端的是纯路径串）
            val outCheatsPath = localStore.exportAndroidSnapshot(sha1Hex, cartridge.romFileId)
            // A custom-cheats path is looked up only when the snapshot export returned a path, and
            // only if savesRoot/<sha1>.custom is an existing file.
            val outCustomCheatsPath = outCheatsPath?.let {
                File(localStore.savesRoot, "$sha1Hex.custom").takeIf { f -> f.isFile }?.absolutePath
            }
            val tCheats = System.nanoTime()
            // The entry's language, or the device language when none is given, decides whether
            // Chinese names are used.
            val displayName = repo.resolveDisplayName(cartridge, TextUtils.matchesLanguage(entryNameIn, Locale.getDefault().language))

            // hold 在启动前写入，写入失败则拒绝启动。
            try {
                SaveFiles.writeFileAtomically(
                    SaveFiles.resolveSuffixFile(saveDir, sha1Hex, "sync-started-session.hold"),
                    sessionId.encodeToByteArray(), null,
                )
            } catch (e: IOException) {
                throw ParseFailure("存档目录写不了")
            }
            val tTitle = System.nanoTime()
            // 上次会话：读取记录的会话及其开始时间，读不到则当作没有。
            val lastSession: Pair<String, Long>? = try {
                val lastId = db.cheatsCache.getLibraryState().lastSessionKey
                // The start time is read through a separate store built from romRoot, the SHA-1
                // base and "local".
                if (lastId != null) lastId to LocalStore(romRoot, sha1Hex, "local").getLastSessionStart(lastId)
                else null
            } catch (e: Exception) {
                null
            }
            // total_us spans t0 to tTitle, so the last-session lookup is not included.
            Log.i(
                "GBA-Library",
                "launch_prepare rom=$romFileId settle_us=${(tSettle - t0) / 1_000} query_us=${(tQuery - tSettle) / 1_000} " +
                    "read_us=$readUs inflate_us=$inflateUs hash_us=$hashUs stage_us=$stageUs " +
                    "rom_us=${(tRom - tQuery) / 1_000} save_us=${(tSave - tRom) / 1_000} " +
                    "cheats_us=${(tCheats - tSave) / 1_000} title_us=${(tTitle - tCheats) / 1_000} " +
                    "total_us=${(tTitle - t0) / 1_000}",
            )

            // Arguments are positional; the three literal nulls fill positions the built-in path
            // leaves empty.
            BuiltinLaunch(
                sessionId,
                romUri,
                saveDir,
                sha1Hex,
                cartridge.romFileId,
                settings,
                startFresh,
                outCheatsPath,
                outCustomCheatsPath,
                entryNameIn,
                displayName,
                cartridge.sourceFileName,
                null,
                uiSoundEnabled,
                FileNames.romFolderFor(cartridge.sourceUri, cartridge.memberPath.isNotEmpty()),
                palette,
                lastSession?.first,
                lastSession?.second ?: 0L,
                null,
            )
        }
    }

    /** 存档旁的说明文件：显示名、版本说明与原文件名。 */
    private fun writeInfoFile(saveDir: File, sha1Hex: String, cartridge: CartridgeLaunch) {
        // For displayName "Foo", no note and fileName "foo.zip", the body is
        // "显示名：Foo\n原文件名：foo.zip\n".
        val body = buildString {
            append("显示名：").append(cartridge.displayName).append('\n')
            if (!cartridge.versionNote.isNullOrBlank()) append("版本说明：").append(cartridge.versionNote).append('\n')
            append("原文件名：").append(cartridge.sourceFileName).append('\n')
        }
        // The file is rewritten in UTF-8 on every launch.
        File(saveDir, "$sha1Hex.txt").writeText(body, Charsets.UTF_8)
    }
}

/** RomLauncher waits for pending settlements through SettlementManager.settlePending. */
typealias SyncGate = SettlementManager

/** A save directory's store: the history shape (root, base, device) and the cheat-export shape. */
internal typealias LocalStore = SaveSyncManager

/**
 * The platform is the resolution's value; null means unavailable.
 */
private val PlatformResolution.platform: Fields? get() = value

private val CartridgeLaunch.sourceUri: String get() = documentUri

private val CartridgeLaunch.sourceFileName: String get() = fileName

/**
 * The last-session key is read from the row's deviceId field.
 */
private val LibraryStateRow.lastSessionKey: String? get() = deviceId

private fun ArchiveSupport.readAvdb(path: String, channel: SeekableInMemoryByteChannel, memberPath: String): ByteArray? =
    readEntryBytes(path, channel, memberPath)

private fun SettingsDao.globalSettings(): Map<String, String> = getAllGlobalSettings()

private fun SettingsDao.settingsFor(romFileId: Long): Map<String, String> = getOverrides(romFileId)

/** Exports the ROM's cheat report (and custom cheats) beside its saves; the report's path, or null. */
private fun LocalStore.exportAndroidSnapshot(sha1Hex: String, romFileId: Long): String? = exportSnapshot(sha1Hex, romFileId)

/**
 * The store's storage is cast to File.
 */
private val LocalStore.savesRoot: File get() = storage as File

/** Session backups left in a save folder are registered quietly (errors are only logged). */
private typealias SaveBackups = WebDavClient

private fun WebDavClient.registerBackupsQuietly(owner: String) = registerPendingBackups(owner)

private typealias PlaySession = PlaySessionRow

/**
 * The folder a launched ROM sits in: the parent of the stored file path, or of the archive that
 * holds it. A content: URI has no folder path.
 */
private fun FileNames.Companion.romFolderFor(sourceUri: String, inArchive: Boolean): String? {
    // A content: URI has no filesystem parent, so no folder is reported.
    if (sourceUri.startsWith("content:")) return null
    val path = if (sourceUri.startsWith("file:")) Uri.parse(sourceUri).path ?: return null else sourceUri
    // For an archive member (inArchive) the stored path is the archive's, so its parent is the
    // folder either way.
    return File(path).parentFile?.path
}

private object TextUtils {
    /** Names are shown in Chinese when the chosen language, or the device's when none is chosen, is Chinese. */
    fun matchesLanguage(language: String?, deviceLanguage: String): Boolean =
        (language?.takeIf { it.isNotBlank() } ?: deviceLanguage).lowercase(Locale.ROOT).startsWith("zh")
}
