/*
 * Holds one sync unit's parts as private byte copies keyed by path, requires exactly the spec's
 * paths, and derives a SHA-256 digest and an emptiness flag from them. checkCompatibility decides
 * whether the unit's state snapshots can be restored here. Strict units are matched against a
 * profile binding and decoded with the core's size budget. Flat units use the names "resume" and
 * "srm" and StateContainer. A resume snapshot must match the fingerprint of the unit's SRAM, built
 * by fingerprintOf, and the first failing part decides the result.
 */
package app.library

import app.bridge.CheatUtils
import app.capture.ForeignCore
import app.capture.OkStateImage2 as OkStateImage
import app.capture.CoreStatePolicy as SaveCoreDescriptor
import app.capture.SaveOk
import app.capture.SaveProfileRegistry
import app.capture.SaveUnsupported
import app.capture.SramFingerprint
import app.capture.OkStateImage as StateContainerOk
import com.rallezo.state.StateContainer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * Неделимая единица передачи: либо все зарезолвленные части, либо ни одной.
 */
class SyncUnit(
    val unit: SyncUnitSpec,
    contents: Map<String, ByteArray?>,
    val paths: List<String>,
    /** Строгий режим: пути относительные, непустые и без "..". */
    val strict: Boolean,
) {
    /**
     * Takes the paths from the spec and skips the strict path checks.
     */
    constructor(unit: SyncUnitSpec, map: Map<String, ByteArray?>) :
        this(unit, map, unit.paths, strict = false)

    /** Копии частей по ключам [paths]; null — отсутствующий файл. */
    val contents: LinkedHashMap<String, ByteArray?> =
        LinkedHashMap<String, ByteArray?>().also { m ->
            for ((k, v) in contents) m[k] = v?.copyOf()
        }

    init {
        // Part keys must equal the path set exactly, so a missing or extra key throws
        // IllegalArgumentException; null values still count as present.
        require(this.contents.keys == paths.toSet()) { "incomplete sync unit" }
        // Segments are split on '/', so "a/../b" fails while "a..b" passes.
        if (strict) require(paths.all { it.isNotBlank() && !it.startsWith("/") && ".." !in it.split('/') })
    }

    /** Копии частей в порядке [paths]. */
    fun contentsExact(): LinkedHashMap<String, ByteArray?> {
        val clean = LinkedHashMap<String, ByteArray?>()
        // Copies again so callers cannot change the stored arrays; order follows paths.
        for (path in paths) clean[path] = contents[path]?.copyOf()
        return clean
    }

    /** The sync code's name for [contentsExact]. */
    fun copyContents(): LinkedHashMap<String, ByteArray?> = contentsExact()

    /** SaveManager's names for [contentsExact] and [digest]. */
    fun fileContents(): LinkedHashMap<String, ByteArray?> = contentsExact()

    fun digest2(): String? = digest()

    /** Profile content is the strict kind, keyed by paths inside the profile tree. */
    val isProfile: Boolean get() = strict

    /** [digest] and [isEmpty] as the sync code reads them, as properties. */
    val digest: String? get() = digest()

    /**
     * Gives the getter its own JVM name, since otherwise it would share the signature of
     * isEmpty().
     */
    @get:JvmName("isEmptyValue")
    val isEmpty: Boolean get() = isEmpty()

    /** SHA-256 по путям, длинам и содержимому частей; null, если все части отсутствуют. */
    fun digest(): String? {
        // Also null when there are no parts, since all() is true on an empty collection.
        if (contents.values.all { it == null }) return null
        val digest = MessageDigest.getInstance("SHA-256")
        for (path in paths) {
            val payload = contents[path]
            digest.update(path.toByteArray(Charsets.UTF_8))
            // The length is written as 8 big-endian bytes, with -1 for an absent part and 0 for an
            // empty file, so absent and empty parts hash differently.
            digest.update(ByteBuffer.allocate(8).putLong(payload?.size?.toLong() ?: -1L).array())
            if (payload != null) digest.update(payload)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun isEmpty(): Boolean = contents.values.all { it == null }

    /** Проверяет, подходят ли снимки состояния локальному ядру и SRAM. */
    fun checkCompatibility(binding: SyncSaveBinding?): SyncCompatibility {
        val noSram = SramFingerprint.ABSENT
        val parts = contents
        if (strict) {
            // Without a binding a strict unit is incompatible before any part is read.
            val target = binding ?: return SyncCompatibility.INCOMPATIBLE
            val local = SaveProfileRegistry.findProfile(target.profileKey)
                ?: return SyncCompatibility.INCOMPATIBLE
            if (target.profileRevision != 1 || local.platform != target.platform)
                return SyncCompatibility.INCOMPATIBLE
            val descriptor: SaveCoreDescriptor = local.findCore(target.coreKey)
                ?: return SyncCompatibility.INCOMPATIBLE
            if (descriptor.stateCompatKey != target.stateCompatKey) return SyncCompatibility.INCOMPATIBLE
            for ((path, bytes) in parts) {
                // Only snapshot paths are decoded; SRAM, other parts and absent parts are skipped.
                if (bytes == null || !(path.contains("/resume") || path.endsWith("/quick") ||
                    path.contains("/slot") || path.endsWith("/undo") || path.endsWith("/quick.prev"))
                ) continue
                val read = CheatUtils.decodeStateImage(bytes, descriptor.budget)
                if (read !is OkStateImage) return SyncCompatibility.DAMAGED
                val image = read.image
                // A snapshot must come from the bound core, for this profile at revision 1, with a
                // matching compat key and a state size within the budget's inclusive bounds.
                val verdict = if (image.coreKey != target.coreKey) {
                    ForeignCore(image.coreKey, target.coreKey)
                } else if (image.profileKey == local.key
                    && image.profileRevision == 1
                    && local.findCore(image.coreKey)?.stateCompatKey == image.stateCompatKey
                    && local.findCore(target.coreKey)?.budget
                        ?.let { image.state.size >= it.minBytes && image.state.size <= it.maxBytes } == true
                ) {
                    SaveOk
                } else {
                    SaveUnsupported
                }
                if (verdict !is SaveOk) return SyncCompatibility.INCOMPATIBLE
                // Paths like x/resume.prev are decoded above but not fingerprint-checked.
                if (path.endsWith("/resume")) {
                    // The first path ending in /sram.bin or /srm supplies the fingerprint; if
                    // there is none, or its content is null, the absent fingerprint is compared.
                    val fp = paths.firstOrNull { it.endsWith("/sram.bin") || it.endsWith("/srm") }
                        ?.let { parts[it] }
                        ?.let(::fingerprintOf) ?: noSram
                    if (!image.contentFingerprint.matches(fp)) return SyncCompatibility.FINGERPRINT
                }
            }
            return SyncCompatibility.OK
        }
        for ((path, bytes) in parts) {
            // "srm" holds the SRAM itself and is never decoded as a state.
            if (bytes == null || path == "srm") continue
            val read = StateContainer.readSafely(bytes) as? StateContainerOk ?: return SyncCompatibility.DAMAGED
            val image = read.image
            // The version must lie in the inclusive range 0x01000000..0x01000007.
            if (image.coreId != "mgba" || image.stateVersion !in 0x01000000L..0x01000007L)
                return SyncCompatibility.INCOMPATIBLE
            if (path == "resume") {
                val fp = parts["srm"]?.let(::fingerprintOf) ?: noSram
                if (!image.fingerprint.matches(fp)) return SyncCompatibility.FINGERPRINT
            }
        }
        return SyncCompatibility.OK
    }

}

/** Отпечаток SRAM: размер и CRC32. */
private fun fingerprintOf(bytes: ByteArray): SramFingerprint {
    val crc = CRC32()
    // An empty array leaves the CRC at 0, giving size 0 and CRC 0.
    if (bytes.isNotEmpty()) crc.update(bytes, 0, bytes.size)
    return SramFingerprint(false, bytes.size.toLong(), crc.value)
}
