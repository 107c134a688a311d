/*
 * Save folders and the files in them are handled here. The code checks base names, sorts incoming
 * save payloads by size, and reads state-file headers along with their embedded screenshots. It
 * converts those screenshots to BMP and commits each write through a sibling ".incoming" file.
 * Every write and commit runs under the single LOCK monitor, which UnitPaths also hands out, so
 * writers from any caller are serialized. isSaveFile, hasSaveFiles and collectSaveFiles decide
 * which entries of a folder belong to a base. Many public members only forward to another member
 * under a name that other callers use.
 */
package app.library

import app.capture.OkStateImage
import app.lorbetix.EmuHelpers.recoverCommitFiles
import com.rallezo.state.StateContainer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.round

object SaveFiles {
    /**
     * A JVM monitor is reentrant, so commitSaveFile can hold it while its recovery callback calls
     * writeFileAtomically, which takes it again.
     */
    internal val LOCK = Any()

    /** The sync code's name for [LOCK]. */
    val lock: Any get() = LOCK
    /**
     * matches() needs the whole string to match, so uppercase hex or any extra characters fail.
     */
    private val SHA1_NAME = Regex("[0-9a-f]{40}")
    private val SET_NAME = Regex("set-[0-9a-f]{64}")
    private val MULTI_NAME = Regex("multi-[0-9a-f]{64}")
    /**
     * These are the raw save sizes accepted in bytes: 512, 8 KiB, 32 KiB, 64 KiB and 128 KiB.
     */
    private val SIZES = intArrayOf(0x200, 0x2000, 0x8000, 0x10000, 0x20000)
    /**
     * These are the suffixes after "base." that hasSaveFiles counts as top-level save files.
     */
    internal val SAVE_SLOT_NAMES = setOf(
        "srm", "srm.bak1", "srm.bak2", "srm.bak3", "srm.replaced",
        "resume", "resume.replaced",
        "quick", "quick.prev", "quick.replaced",
        "slot1", "slot2", "slot3", "slot4",
        "slot1.replaced", "slot2.replaced", "slot3.replaced", "slot4.replaced",
        "undo",
    )

    /**
     * Kilobytes use kotlin.math.round, which sends ties to even: 1536 gives 1.5 and "2 KB", while
     * 2560 gives 2.5 and "2 KB". Locale.US keeps the dot in "1.0 MB" on every device.
     */
    fun formatSize(size: Long): String =
        when {
            size < 1024L -> "$size B"
            size < 1024L * 1024L -> "${round(size / 1024.0).toLong()} KB"
            else -> "%.1f MB".format(Locale.US, size / (1024.0 * 1024.0))
        }

    fun baseNameOf(fileName: String): String {
        // Both separators are stripped, so "dir\\Game.v2.sav" yields "Game.v2". substringAfterLast
        // with a default returns the whole name when there is no '/'.
        val file = fileName.substringAfterLast('/', fileName).substringAfterLast('\\').trim()
        val dot = file.lastIndexOf('.')
        // A leading dot is not treated as an extension, so ".sav" stays ".sav".
        val stem = if (dot > 0) file.substring(0, dot) else file
        // An empty result, such as from "a/", falls back to "save".
        return stem.replace("/", "").replace("\\", "").trim().ifEmpty { "save" }
    }

    fun validateArchiveName(name: String) {
        // Set and multi names would also fail the SHA-1 pattern, but they are checked first so
        // they get their own message.
        require(
            !name.matches(SET_NAME) && !name.matches(MULTI_NAME),
        ) { "盘组或多卡存档基名不能写入 SHA-1 字段" }
        require(isSha1Name(name)) { "存档基名不是 40 位 SHA-1" }
    }

    // Reads the deflated 240x160 RGB565 screenshot embedded in a state file.
    fun decompressScreenshot(data: ByteArray): ByteArray? {
        if (!hasStateHeader(data)) return null
        // Header fields, all little-endian: the data offset at 56, width and height at 64 and 66,
        // the raw size at 68, the compressed size at 72 and the CRC at 76.
        val width = readU16LE(data, 64)
        val height = readU16LE(data, 66)
        val rawSize = readU32LE(data, 68)
        val compressedSize = readU32LE(data, 72)
        val recordedCrc = readU32LE(data, 76)
        // 0xf0 by 0xa0 is 240 by 160, and 76800 is 240 * 160 * 2 bytes of RGB565.
        if (width != 0xf0 || height != 0xa0 || rawSize != 76800L || compressedSize <= 0L) return null
        val dataOffset = readU32LE(data, 56)
        // Values above Int.MAX_VALUE would turn negative in toInt(), so they are rejected first.
        if (dataOffset > 0x7fffffff || compressedSize > 0x7fffffff) return null

        // The offset counts from the end of the 84-byte header. A sum past Int.MAX_VALUE wraps
        // negative, and the start < 84 and end < start checks catch that.
        val start = 84 + dataOffset.toInt()
        val end = start + compressedSize.toInt()
        if (start < 84 || end > data.size || end < start) return null
        val compressed = data.copyOfRange(start, end)
        if (crc32(compressed, compressed.size) != recordedCrc) return null

        val inflater = Inflater()
        return try {
            inflater.setInput(compressed)
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // A zero count before the stream finishes means the inflater needs more input or a
                // dictionary, as with a truncated stream. Returning avoids an endless loop, and
                // finally still releases the inflater.
                if (count == 0) return null
                output.write(buffer, 0, count)
                // Output is capped so a crafted stream cannot grow the buffer beyond one frame.
                if (output.size() > 240 * 160 * 2) return null
            }
            output.toByteArray().takeIf { it.size == 240 * 160 * 2 }
        } catch (e: DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }

    /**
     * The result is the absolute path of the BMP, or "" when the size is wrong or the write
     * throws.
     */
    fun saveScreenshot(shotRoot: File, name: String, data: ByteArray, lastModified: Long?): String {
        val width = 240
        val height = 160
        // Only raw little-endian RGB565 frames are accepted.
        if (data.size != width * height * 2) return ""
        // Each row is 240 * 3 = 720 bytes, a multiple of 4, so BMP rows need no padding.
        val pixelBytes = width * height * 3
        val rowBytes = width * 3
        // The 54 bytes are a 14-byte file header plus a 40-byte info header. Offset 26 holds the
        // plane count and 28 the bits per pixel.
        val bmp = ByteArray(54 + pixelBytes)
        bmp[0] = 'B'.code.toByte()
        bmp[1] = 'M'.code.toByte()
        writeLittleEndian(2, bmp.size.toLong(), bmp)
        writeLittleEndian(10, 54L, bmp)
        writeLittleEndian(14, 40L, bmp)
        writeLittleEndian(18, width.toLong(), bmp)
        // A positive height marks a bottom-up BMP, which is why the loop below reads source rows
        // from the last one up.
        writeLittleEndian(22, height.toLong(), bmp)
        bmp[26] = 1
        bmp[28] = 24
        writeLittleEndian(34, pixelBytes.toLong(), bmp)
        var out = 54
        // BMP stores rows bottom-up as BGR triplets.
        for (py in 0 until height) {
            val row = height - 1 - py
            for (px in 0 until width) {
                val color = data[(row * width + px) * 2].toInt() and 0xff or
                    ((data[(row * width + px) * 2 + 1].toInt() and 0xff) shl 8)
                // Five-bit channels scale to 0..255 by * 255 / 31, so 31 gives 255 and 16 gives
                // 131. Green has six bits and uses 63.
                val r = ((color shr 11) and 0x1f) * 255 / 31
                val g = ((color shr 5) and 0x3f) * 255 / 63
                val b = (color and 0x1f) * 255 / 31
                bmp[out + px * 3] = b.toByte()
                bmp[out + px * 3 + 1] = g.toByte()
                bmp[out + px * 3 + 2] = r.toByte()
            }
            out += rowBytes
        }
        // The mkdirs result is ignored. A missing folder then fails inside writeFileAtomically and
        // yields "".
        shotRoot.mkdirs()
        val target = File(shotRoot, name)
        return try {
            writeFileAtomically(target, bmp, lastModified)
            target.absolutePath
        } catch (e: Exception) {
            ""
        }
    }

    fun readStateTimestamp(bytes: ByteArray): Long? {
        if (!hasStateHeader(bytes)) return null
        // This is an unsigned 8-byte little-endian value at offset 36, read only after the header
        // checks pass.
        return (0 until 8).fold(0L) { value, i ->
            value or ((bytes[36 + i].toLong() and 0xff) shl (8 * i))
        }
    }

    fun writeFileAtomically(target: File, bytes: ByteArray, lastModified: Long?) {
        synchronized(LOCK) {
            // parentFile is null for a bare relative name, which fails here before anything is
            // written.
            val parent = target.parentFile ?: error("没有目录")
            SyncFileUtils.ensureDirectory(parent)
            // Bytes go to "<name>.incoming" first, and the target is only reached through
            // syncDispatch after the temp file is complete.
            val temp = File(parent, "${target.name}.incoming")
            temp.outputStream().use { output ->
                output.write(bytes)
                output.flush()
                if (lastModified != null) {
                    // A false result or an IllegalStateException becomes an IOException.
                    // syncDispatch is then never reached, so the target keeps its old contents.
                    val applied = try {
                        SyncFileUtils.filesDispatch(temp, lastModified)
                    } catch (e: IllegalStateException) {
                        throw IOException("修改时间写不了", e)
                    }
                    if (!applied) {
                        throw IOException("修改时间写不了")
                    }
                }
                SyncFileUtils.logStep("save-before-sync")
                // This runs inside use{} because it needs the stream's descriptor while it is
                // still open.
                SyncFileUtils.stepSink(output.fd)
            }
            SyncFileUtils.logStep("save-before-commit")
            SyncFileUtils.syncDispatch(temp, target)
            SyncFileUtils.syncDirectory(parent)
        }
    }

    fun commitSaveFile(file: File) {
        synchronized(LOCK) {
            // Recovery runs without hold files while LOCK is held, then cleanupRecovery repeats it
            // with hold files in the RECOVERY scope.
            recoverCommitFiles(
                file,
                file.name,
                { target, bytes -> writeFileAtomically(target, bytes, null) },
                SaveFiles::moveFile,
                SyncFileUtils::syncDirectory,
                useHold = false,
            )
            cleanupRecovery(file)
        }
    }

    @JvmStatic
    fun cleanupRecovery(dir: File) {
        ScopedLocks.runInScope(LockKind.RECOVERY) {
            recoverCommitFiles(
                dir,
                dir.name,
                { target, bytes -> writeFileAtomically(target, bytes, null) },
                SaveFiles::moveFile,
                SyncFileUtils::syncDirectory,
                useHold = true,
            )
        }
    }

    fun classifyPayload(bytes: ByteArray): ClassifiedResult {
        // An empty array is rejected before allBytesEqual, which would return true on no bytes.
        if (bytes.isEmpty()) return Reject("size", "0 B")
        if (allBytesEqual(bytes, 0xff) || allBytesEqual(bytes, 0)) return Reject("empty", "")
        // Exactly 0x22000 bytes (139264) has its own "vba" rejection, checked before the size
        // table.
        if (bytes.size == 0x22000) return Reject("vba", "")
        val data = when {
            bytes.size in SIZES -> bytes
            else -> {
                // A size 16 bytes over a table entry keeps only its leading bytes. For example,
                // 32784 bytes is 0x8000 + 16, so the first 32768 are kept.
                val bare = SIZES.firstOrNull { bytes.size == it + 16 }
                bare?.let { bytes.copyOf(it) }
            }
        } ?: return Reject(
            "size",
            when {
                // Integer division truncates here, so 1536 bytes reads "1 KB", unlike formatSize.
                bytes.size >= 1024 * 1024 -> "${bytes.size / (1024 * 1024)} MB"
                bytes.size >= 1024 -> "${bytes.size / 1024} KB"
                else -> "${bytes.size} B"
            },
        )
        // This check repeats after trimming because the dropped 16 bytes may have been the only
        // bytes that were not blank.
        if (allBytesEqual(data, 0xff) || allBytesEqual(data, 0)) return Reject("empty", "")
        return Accept(data)
    }

    fun isMgbaSave(bytes: ByteArray): Boolean =
        try {
            // Only OutOfMemoryError is caught, so other exceptions from reading propagate.
            val result = StateContainer.readSafely(bytes)
            result is OkStateImage &&
                result.image.coreId == "mgba" &&
                (result.image.coreVersion.toLongOrNull() ?: -1L) in 0x01000000L..0x01000007L
        } catch (e: OutOfMemoryError) {
            false
        }

    @JvmStatic
    fun isSha1Name(name: String): Boolean = name.matches(SHA1_NAME)

    @JvmStatic
    fun isSetOrMultiName(name: String): Boolean = name.matches(SET_NAME) || name.matches(MULTI_NAME)

    // The names CatalogLoader and RomQuery (SaveNames) call these by, and the stage their save lookups run in.
    fun isRomBase(name: String): Boolean = isSha1Name(name)

    fun isGroupBase(name: String): Boolean = isSetOrMultiName(name)

    val stage: LockKind get() = LockKind.FILES

    /** SyncSession's names (as LoadGuard) for [isSha1Name] and [isSetOrMultiName]. */
    fun isSaveName(name: String): Boolean = isSha1Name(name)

    fun isMulti(name: String): Boolean = isSetOrMultiName(name)

    fun isSyncMetadataName(name: String): Boolean =
        name == "sync-save-metadata.json" || name == "sync-profile-metadata.json" ||
            name == "sync-history-index.json" ||
            name.matches(Regex("sync-history-[0-9a-f]{64}\\.data"))

    fun extractSuffix(base: String, fileName: String): String? =
        fileName.takeIf { it.startsWith("$base.") }?.removePrefix("$base.")

    fun resolveSuffixFile(dir: File, base: String, suffix: String): File =
        File(dir, "$base.$suffix")

    /** The sync code's names for [resolveSuffixFile] and [writeFileAtomically]. */
    fun memberFile(dir: File, base: String, suffix: String): File = resolveSuffixFile(dir, base, suffix)

    fun writeFile(target: File, bytes: ByteArray, lastModified: Long?) = writeFileAtomically(target, bytes, lastModified)

    @JvmStatic
    fun readAllBytes(file: File): ByteArray? = readBytesOrNull(file)

    /** The save folder of [base] under [savesRoot]; the backup registration's name for it. */
    fun folderFor(savesRoot: File, base: String): File? = resolveSaveFile(savesRoot, base)

    /** Finishes or clears an interrupted exchange in [dir] before its files are read. */
    fun prepare(dir: File) = cleanupRecovery(dir)

    // SyncUtils' names for resolveSaveFile, resolveSuffixFile, isSha1Name and isSaveFile.
    fun directory(savesRoot: File, base: String): File = resolveSaveFile(savesRoot, base)

    fun file(dir: File, base: String, suffix: String): File = resolveSuffixFile(dir, base, suffix)

    fun isIndexed(base: String): Boolean = isSha1Name(base)

    fun belongsTo(file: File, base: String): Boolean = isSaveFile(file, base)

    /** Reads [file] when it exists, so an unreadable save file fails with an IOException. */
    fun verifyReadable(file: File) {
        readBytesOrNull(file)
    }

    @JvmStatic
    fun resolveSaveFile(savesRoot: File, base: String): File =
        File(savesRoot, base)

    fun hasSaveFiles(dir: File, base: String): Boolean {
        // listFiles returns null for a missing folder or one that cannot be read, and that counts
        // as no saves.
        val files = dir.listFiles() ?: return false
        files.forEach { file ->
            if (file.isFile && extractSuffix(base, file.name) in SAVE_SLOT_NAMES) {
                return true
            }
        }
        val cores = File(dir, "cores")
        // Any regular file at any depth under "cores" or "battery" counts, whatever its name.
        if (cores.isDirectory && cores.walkTopDown().any { it.isFile }) return true
        val batteries = File(dir, "battery")
        return batteries.isDirectory && batteries.walkTopDown().any { it.isFile }
    }

    // Top-level entries are filtered by save name; inside "cores" and "battery" every file is kept.
    fun collectSaveFiles(
        base: String,
        result: MutableList<Pair<String, File>>,
        dir: File,
        prefix: String,
    ) {
        // Each level is sorted by name before recursion, so the result order is stable. Keys are
        // "/"-joined paths relative to the top folder.
        dir.listFiles()?.sortedWith(::compareSyncPaths)?.forEach { file ->
            if (file.isDirectory) {
                // At the top level only "cores" and "battery" are descended into. Below them every
                // subfolder is walked.
                if (prefix.isEmpty() && file.name !in setOf("cores", "battery")) return@forEach
                collectSaveFiles(base, result, file, if (prefix.isEmpty()) file.name else "$prefix/${file.name}")
            } else if (prefix.isEmpty()) {
                if (isSaveFile(file, base)) result += file.name to file
            } else if (!file.name.endsWith(".tmp") && !file.name.endsWith(".hold") &&
                !file.name.endsWith(".incoming") && file.name != "sync-activity.lock"
            ) {
                result += "$prefix/${file.name}" to file
            }
        }
    }

    fun isSaveFile(file: File, base: String): Boolean =
        file.isFile && (file.name.startsWith("$base.") || isSyncMetadataName(file.name)) &&
            file.name != "$base.session" && file.name != "$base.sync-activity.lock" && !file.name.endsWith(".tmp") &&
            !file.name.endsWith(".hold") && !file.name.endsWith(".incoming")

    fun readInfo(dir: File, base: String): SaveNote? =
        resolveSuffixFile(dir, base, "txt").takeIf(File::isFile)?.let { file ->
            try {
                // Any read or parse failure yields null, the same as a missing "base.txt".
                parseInfo(file.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                null
            }
        }

    fun parseInfo(text: String): SaveNote {
        var displayName = ""
        var versionNote = ""
        var originalName = ""
        // Splitting on '\n' leaves '\r' at the end of CRLF lines, and trim() removes it. A
        // repeated key keeps its last value, and absent keys stay empty.
        text.split('\n').forEach { line ->
            when {
                line.startsWith("显示名：") -> displayName = line.removePrefix("显示名：").trim()
                line.startsWith("版本说明：") -> versionNote = line.removePrefix("版本说明：").trim()
                line.startsWith("原文件名：") -> originalName = line.removePrefix("原文件名：").trim()
            }
        }
        return SaveNote(displayName, versionNote, originalName)
    }

    fun moveFile(from: File, to: File) {
        // Creating the parent first lets recovery move a file into a folder that does not exist
        // yet.
        to.parentFile?.mkdirs()
        SyncFileUtils.syncDispatch(from, to)
    }

    fun readFileBytes(file: File): ByteArray =
        ScopedLocks.runInScope(LockKind.FILES) { file.readBytes() }

    /** The file's bytes, or null when there is no such file. */
    fun readBytesOrNull(file: File): ByteArray? = if (file.isFile) readFileBytes(file) else null

    fun allBytesEqual(bytes: ByteArray, value: Int): Boolean =
        bytes.all { it == value.toByte() }

    // State files start with "PMST" and carry a CRC32 of the first 80 bytes at offset 80.
    fun hasStateHeader(bytes: ByteArray): Boolean =
        bytes.size >= 84 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'M'.code.toByte() &&
            bytes[2] == 'S'.code.toByte() && bytes[3] == 'T'.code.toByte() &&
            crc32(bytes, 80) == readU32LE(bytes, 80)

    fun crc32(bytes: ByteArray, length: Int): Long =
        CRC32().apply { update(bytes, 0, length) }.value

    fun readU16LE(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    fun readU32LE(bytes: ByteArray, offset: Int): Long =
        readU16LE(bytes, offset).toLong() and 0xffff or
            ((readU16LE(bytes, offset + 2).toLong() and 0xffff) shl 16)

    /**
     * Only the low 32 bits of value are written. Higher bits are dropped.
     */
    fun writeLittleEndian(offset: Int, value: Long, output: ByteArray) {
        output[offset] = (value and 0xff).toByte()
        output[offset + 1] = ((value shr 8) and 0xff).toByte()
        output[offset + 2] = ((value shr 16) and 0xff).toByte()
        output[offset + 3] = ((value shr 24) and 0xff).toByte()
    }
}

// Save paths sort by file name in code-point order, the same on every device.
internal fun compareSyncPaths(a: File, b: File): Int = a.name.compareTo(b.name)

/** Which save-unit bases a snapshot may be taken of, and the lock save files are written under. */
object UnitPaths {
    /** The same lock as SaveFiles' writes. */
    val saveLock: Any get() = SaveFiles.LOCK

    /** A cartridge save base: the ROM's sha1 as 40 lowercase hex. */
    fun isSaveBase(base: String): Boolean = SaveFiles.isSha1Name(base)

    /** A save-state base: a save base with the ".state" suffix. */
    fun isStateBase(base: String): Boolean = base.endsWith(".state") && isSaveBase(base.removeSuffix(".state"))
}
