/*
 * Runs one of two jobs behind a single no-argument function type: verifying and installing a
 * staged media pack, or building a pairing sync preview. The pack path checks the staged file's
 * size, SHA-256, zip structure and manifest against ExpectedPack. It then refuses unsupported or
 * already-current versions and imports under MediaPack's lock. Before importing it saves the
 * release file's bytes, so rollback can write them back or delete the file. Results come back as a
 * StringError message or as a ProgressPair of the installed schema and data versions.
 */
package app.library

import androidx.startup.StartupException
import app.bridge.BackgroundTask
import app.bridge.OperationFunction0
import app.library.Rejected as RejectedResult
import java.io.File
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The six untyped slots hold different objects for each kind and are cast back in invoke; kind 0
 * means pack verification and kind 1 means the sync preview.
 */
internal class PackVerifyTask private constructor(
    val kind: Int,
    val source: Any,
    val target: Any,
    val manifest: Any,
    val force: Boolean,
    val callback: Any,
) : () -> Any {
    /**
     * For kind 0, source is the staged file, target is the MediaPack, manifest is the ExpectedPack
     * and callback is the import progress hook.
     */
    constructor(
        staged: File,
        mediaPack: MediaPack,
        expected: ExpectedPack,
        force: Boolean,
        progress: () -> Unit,
    ) : this(0, staged, mediaPack, expected, force, progress)

    /**
     * For kind 1, ref goes into the manifest slot and diff into the callback slot, and invoke
     * reads them back from those slots.
     */
    constructor(
        session: PairingSession,
        connection: SyncConnection,
        force: Boolean,
        ref: Ref.ObjectRef<*>,
        diff: SyncDiff,
    ) : this(1, session, connection, ref, force, diff)

    /**
     * Any kind other than 0 takes the preview path.
     */
    override fun invoke(): Any = if (kind == 0) verifyPack() else PairingSession.buildPreview(
        source as PairingSession,
        target as SyncConnection,
        force,
        manifest as Ref.ObjectRef<*>,
        callback as SyncDiff,
    )

    private fun verifyPack(): Any {
        val staged = source as File
        val mediaPack = target as MediaPack
        val expected = manifest as ExpectedPack
        @Suppress("UNCHECKED_CAST")
        val progress = callback as () -> Unit
        // The file and manifest checks run before any pack state is touched, so a bad download
        // returns without a rollback.
        staged.verifyPackFile(expected)?.let { return it }
        // A schema version missing from MediaPack.defaultFlags is refused before the installed
        // pack is even looked at.
        if ((expected.schemaVersion in MediaPack.defaultFlags).not()) return StringError("先升级应用")
        val current = mediaPack.currentStatus()
        // Only a Ready pack with a supported schema blocks reinstalling. For example, installed
        // data version 5 against expected 5 returns the already-current message unless force is
        // true, while installed version 4 proceeds.
        if (current is Ready && current.schemaVersion in MediaPack.defaultFlags &&
            current.dataVersion >= expected.dataVersion && !force
        ) {
            return StringError("已是当前版本")
        }
        val releaseFile = mediaPack.releaseFile()
        // Null means there was no release file, so restoreFile later deletes the file instead of
        // rewriting it.
        val previousBytes = if (releaseFile.isFile) releaseFile.readBytes() else null
        val reader = try {
            // keepBackup is set only after the reader opens; if opening throws, nothing was
            // imported and rollback restores the earlier state.
            FileInputReader(staged).also { mediaPack.keepBackup = true }
        } catch (error: Exception) {
            return mediaPack.rollback(releaseFile, previousBytes)
        }
        val imported = try {
            // The cancel predicate always returns false and the three-argument callback does
            // nothing, so progress is the only reporting.
            mediaPack.runLocked { mediaPack.importPack(reader, { false }, { _, _, _ -> }, progress) }
        } catch (error: Throwable) {
            mediaPack.keepBackup = false
            // keepBackup is cleared first; a Throwable that is not an Exception propagates, while
            // an ordinary exception rolls back.
            if (error !is Exception) throw error
            return mediaPack.rollback(releaseFile, previousBytes)
        }
        // For outcomes other than an import, pendingResult is cleared here; on the imported path
        // it is cleared only after the identity file is written.
        if (imported !is ImportedResult) mediaPack.pendingResult = null
        mediaPack.keepBackup = false
        return try {
            when (imported) {
                is ImportedResult -> {
                    val importedStatus = imported.status
                    // The importer's own status must match the expected versions exactly; being
                    // newer is not enough.
                    if (importedStatus.schemaVersion != expected.schemaVersion ||
                        importedStatus.dataVersion != expected.dataVersion
                    ) {
                        // If the retired pack cannot be restored, the pack directory is removed
                        // instead.
                        if (!mediaPack.restoreRetired()) mediaPack.packDir().deleteRecursively()
                        return StringError("校验失败")
                    }
                    try {
                        // Writing the identity file is the last step that can fail; on failure the
                        // pack directory and the release file are put back to their earlier state.
                        PackageHelpers.writeIdentityFile(
                            releaseFile,
                            expected.schemaVersion,
                            expected.dataVersion,
                            expected.sha256,
                        )
                    } catch (error: Exception) {
                        if (!mediaPack.restoreRetired()) mediaPack.packDir().deleteRecursively()
                        try {
                            restoreFile(releaseFile, previousBytes)
                        } catch (restoreError: Exception) {
                            // The verification failure is reported either way.
                        }
                        return StringError("校验失败")
                    }
                    // The retired copy is discarded only after everything has succeeded.
                    mediaPack.retiredDir().deleteRecursively()
                    mediaPack.pendingResult = null
                    ProgressPair(expected.schemaVersion, expected.dataVersion)
                }
                is RejectedResult -> StringError(
                    if (imported.reason == "结构版本不认") "先升级应用" else "校验失败",
                )
                // The bare ImportOutcome value maps to the interrupted-download message.
                ImportOutcome -> StringError("下载中断")
                else -> throw StartupException()
            }
        } catch (error: Exception) {
            // Any exception thrown while mapping the outcome also rolls back.
            mediaPack.rollback(releaseFile, previousBytes)
        }
    }

    /**
     * Always returns the failure message; the result of restoreRetired is ignored here.
     */
    private fun MediaPack.rollback(releaseFile: File, previousBytes: ByteArray?): StringError {
        restoreRetired()
        try {
            restoreFile(releaseFile, previousBytes)
        } catch (error: Exception) {
            // The verification failure is reported either way.
        }
        return StringError("校验失败")
    }

    /**
     * Puts the file back as it was before the import: it is deleted if it did not exist, otherwise
     * rewritten with the saved bytes.
     */
    private fun restoreFile(file: File, previous: ByteArray?) {
        if (previous == null) file.delete() else file.writeBytes(previous)
    }

    private fun File.verifyPackFile(expected: ExpectedPack): StringError? {
        // The checks short-circuit, so the hash is computed only when the file exists and its size
        // matches.
        if (isFile.not() || length() != expected.sizeBytes || sha256OfFile(this) != expected.sha256) {
            return StringError("校验失败")
        }
        return try {
            // A ZipMetadataException from the structure check or the manifest read becomes
            // "zip_limit"; every other exception, including JSON errors and missing keys, becomes
            // the generic failure.
            SyncUtils.verifyZipStructure(this)
            ZipFile(this).use { it.manifest(expected) }
        } catch (error: ZipMetadataException) {
            StringError("zip_limit")
        } catch (error: Exception) {
            StringError("校验失败")
        }
    }

    private fun ZipFile.manifest(expected: ExpectedPack): StringError? {
        val entry = getEntry("manifest.json") ?: return StringError("校验失败")
        // An unknown size is reported as -1, so such entries are rejected along with any over 16
        // MiB.
        if (entry.size < 0 || entry.size > 16 * 1024 * 1024) return StringError("校验失败")
        val raw = getInputStream(entry).use { it.readBytes() }
        val info = JSONObject(raw.toString(Charsets.UTF_8)).optJSONObject("pack_info")
            ?: return StringError("校验失败")
        // get throws on a missing key, which verifyPackFile turns into the failure message; a
        // value that is not an Int also fails.
        val schema = info.get("schema_version") as? Int ?: return StringError("校验失败")
        val data = info.get("data_version") as? Int ?: return StringError("校验失败")
        // The catalog versions are optional, and opt gives null when they are absent.
        val catalogSchema = info.opt("catalog_schema_version") as? Int
        val catalogData = info.opt("catalog_data_version") as? Int
        if (schema != expected.schemaVersion || data != expected.dataVersion) {
            return StringError("校验失败")
        }
        val expectedSchema = expected.catalogBaseSchema
        // The catalog check applies only when the expected pack names a base schema. A missing
        // catalog_schema_version then fails, and the catalog data must equal catalogBaseData,
        // which may itself be null.
        if (
            expectedSchema != null &&
            (
                catalogSchema != expectedSchema ||
                    catalogData != expected.catalogBaseData
            )
        ) {
            return StringError("校验失败")
        }
        return null
    }
}
