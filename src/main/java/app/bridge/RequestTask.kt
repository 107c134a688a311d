/*
 * Runs one of four save-restore actions for a ROM file and returns its result as JSON: kind 0
 * restores a history entry, 1 copies another ROM's save, 2 restores a slot's replacement, and any
 * other value imports a file. Each action first needs a save store from the plugin's backup
 * service and a ROM id that parses as a Long; without either it returns the JSON of the missing
 * result. Where both locks are taken, the store's gate comes before SaveFiles.lock, and new code
 * should keep that order to avoid lock-order deadlocks. The caller's preview is compared with a
 * freshly built one, so a restore is refused with "changed" if the save moved since the caller saw
 * it.
 */
package app.bridge

import app.library.Accept as AcceptResult
import app.library.ByteCodec
import app.library.Reject as RejectionResult
import app.library.SaveFiles
import app.library.SaveStore
import app.library.previewKey
import app.library.SyncCodec
import com.rallezo.bridge.BridgePlugin
import java.io.File
import app.library.SaveAction

/** Save restore actions of [BridgePlugin]; [kind] picks the action and [target] is its second argument. */
class RequestTask(
    val plugin: BridgePlugin,
    val romFileId: String,
    val target: String,
    val preview: String,
    val kind: Int,
) : () -> Any? {

    /**
     * Kind 3 and every other unlisted value import from a file.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            restoreHistory(romFileId, target, preview)
        }
        1 -> {
            restoreFrom(romFileId, target, preview)
        }
        2 -> {
            restoreSlot(romFileId, target, preview)
        }
        else -> {
            restoreFromFile(romFileId, target, preview)
        }
    }

    /** Imports the save file at [path] onto [romFileId] if [preview] still matches it. */
    private fun restoreFromFile(romFileId: String, path: String, preview: String) =
        plugin.backupService.saveStore()?.let { store ->
            romFileId.toLongOrNull()?.let { id ->
                synchronized(store.gate) {
                    // Holding both locks keeps the ROM lookup, the file read, the preview check
                    // and the restore in one step against other save work.
                    synchronized(SaveFiles.lock) {
                        // Each return@synchronized leaves only the inner block; its value becomes
                        // the outer block's value and is then turned into JSON.
                        val rom = store.database.catalogCache.findCartridgeRomFile(id)
                            ?: return@synchronized SyncCodec.missingResult()
                        // A blank path is refused before touching the file system.
                        if (path.isBlank()) return@synchronized SyncCodec.missingResult()
                        val picked = File(path)
                        // isFile is false for a directory and for a missing path, so both give the
                        // missing result.
                        if (!picked.isFile) return@synchronized SyncCodec.missingResult()
                        // The whole file is read into memory, and any read exception maps to the
                        // missing result instead of escaping.
                        val bytes = try {
                            picked.readBytes()
                        } catch (e: Exception) {
                            return@synchronized SyncCodec.missingResult()
                        }
                        // A rejected payload reports its code and size; only an accepted one goes
                        // on to the backup and preview checks.
                        when (val payload = SaveFiles.classifyPayload(bytes)) {
                            is RejectionResult ->
                                SaveAction(false, payload.code, size = payload.size)

                            is AcceptResult -> {
                                // An existing backup for this ROM's hash blocks the import with
                                // "unsettled" before any preview work.
                                if (store.hasBackup(rom.sha1)) SaveAction(false, "unsettled")
                                else {
                                    // The preview is built from the new bytes, the picked file and
                                    // the ROM's library, opened by the hex form of its hash.
                                    val restorePreview = store.buildPreview(
                                        rom, payload.content, picked, store.openLibrary(ByteCodec.toHex(rom.sha1)),
                                    )
                                    if (!SaveStore.previewMatches(restorePreview, preview)) {
                                        SaveAction(false, "changed")
                                    } else {
                                        // The restore is labelled "imported" and keyed by the
                                        // caller's preview string.
                                        store.tryRestorePreview(rom, payload.content, "imported", previewKey(preview))
                                    }
                                }
                            }
                        }
                    }
                }.toJson()
            } ?: SyncCodec.missingResult().toJson()
        } ?: SyncCodec.missingResult().toJson()

    /** Restores the history entry [historyId] onto the ROM file [romFileId]. */
    private fun restoreHistory(romFileId: String, historyId: String, preview: String) =
        plugin.backupService.saveStore()?.let { store ->
            romFileId.toLongOrNull()?.let { id ->
                store.restoreSave(id, historyId, preview)
            } ?: SyncCodec.missingResult()
        }?.toJson() ?: SyncCodec.missingResult().toJson()

    /** Restores the latest live replacement recorded for the save slot [slotId]. */
    private fun restoreSlot(romFileId: String, slotId: String, preview: String) =
        plugin.backupService.saveStore()?.let { store ->
            romFileId.toLongOrNull()?.let { id ->
                synchronized(store.gate) {
                    // An unknown ROM id and an unknown slot both give the missing result before
                    // any history is read.
                    val rom = store.database.catalogCache.findCartridgeRomFile(id)
                    if (rom == null) {
                        SyncCodec.missingResult()
                    } else if (slotId !in setOf("quick", "1", "2", "3", "4")) {
                        // Only "quick" and "1" to "4" are accepted, so "5" or "Quick" give the
                        // missing result.
                        SyncCodec.missingResult()
                    } else {
                        // Only the history read holds SaveFiles.lock; restoreSave below runs under
                        // the gate alone.
                        val entry = synchronized(SaveFiles.lock) {
                            // Takes the first entry in history order whose label is "slot:" plus
                            // the id, for example "slot:2", whose action is "replaced", and which
                            // is neither removed nor hidden.
                            store.openLibrary(ByteCodec.toHex(rom.sha1)).history.firstOrNull {
                                it.record.label == "slot:$slotId" &&
                                    !it.record.removed &&
                                    it.record.action == "replaced" &&
                                    !it.record.hidden
                            }
                        }
                        // No matching entry gives the missing result; otherwise the entry's id and
                        // the caller's preview go to restoreSave.
                        if (entry == null) SyncCodec.missingResult()
                        else store.restoreSave(id, entry.record.id, preview)
                    }
                }.toJson()
            } ?: SyncCodec.missingResult().toJson()
        } ?: SyncCodec.missingResult().toJson()

    /** Copies another ROM's save onto this one. The read, the preview check and the
     *  replace all run under the store's gate and the save files lock.
     */
    private fun restoreFrom(romFileId: String, sourceRomFileId: String, preview: String) =
        plugin.backupService.saveStore()?.let { store ->
            val destination = romFileId.toLongOrNull()
            val source = sourceRomFileId.toLongOrNull()
            // Both ids are packed with the store so that either one failing to parse gives null
            // and so the missing result.
            if (destination == null || source == null) null else store to (destination to source)
        }?.let { (store, ids) ->
            val (destinationId, sourceId) = ids
            synchronized(store.gate) {
                synchronized(SaveFiles.lock) {
                    // Copying a ROM's save onto itself is refused before any lookup.
                    if (destinationId == sourceId) {
                        SyncCodec.missingResult()
                    } else {
                        val destination = store.database.catalogCache.findCartridgeRomFile(destinationId)
                            ?: return@synchronized SyncCodec.missingResult()
                        val source = store.database.catalogCache.findCartridgeRomFile(sourceId)
                            ?: return@synchronized SyncCodec.missingResult()
                        // The two ROM files must share a source key; otherwise the copy is refused
                        // with the missing result.
                        if (store.sourceKey(destinationId) != store.sourceKey(sourceId)) {
                            SyncCodec.missingResult()
                        } else {
                            val hash = ByteCodec.toHex(source.sha1)
                            // The save path is resolved from the source ROM's hex hash with the
                            // "srm" suffix, so only that file is copied.
                            val payload = SaveFiles.resolveSuffixFile(
                                SaveFiles.resolveSaveFile(store.savesRoot, hash), hash, "srm",
                            )
                            // No source save file gives the missing result, and an existing backup
                            // of the destination blocks the copy with "unsettled".
                            if (!payload.isFile) SyncCodec.missingResult()
                            else if (store.hasBackup(destination.sha1)) SaveAction(false, "unsettled")
                            else {
                                val bytes = payload.readBytes()
                                // The preview is built for the destination from the source bytes
                                // and file, so it shows what the destination would become.
                                val restorePreview = store.buildPreview(
                                    destination, bytes, payload, store.openLibrary(ByteCodec.toHex(destination.sha1)),
                                )
                                if (!SaveStore.previewMatches(restorePreview, preview)) {
                                    SaveAction(false, "changed")
                                } else {
                                    // The restore is labelled "copied" and keyed by the caller's
                                    // preview string.
                                    store.tryRestorePreview(destination, bytes, "copied", previewKey(preview))
                                }
                            }
                        }
                    }
                }
            }.toJson()
        } ?: SyncCodec.missingResult().toJson()
}
