package support

import app.library.CoreOptions
import app.library.LibrarySession
import app.library.PackUtils
import app.library.PendingEntry
import app.library.RomIds
import app.library.RomLibrary2
import app.library.SaveStore
import app.library.deleteDatabase
import app.library.listDisplaced
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the bridge asks of the library outside the showcase, in two roles. Built on the settings
 * library (RomLibrary2, [settings]) it answers the database status, the identification
 * corrections, the catalog-update prompts and the stored UI settings. Built on a supplier of the
 * open library it hands the save backup work to that library's backup service.
 */
class LibraryFacade private constructor(
    val settings: Any?,
    private val source: (() -> Any?)?,
) {
    constructor(settings: RomLibrary2) : this(settings, null)

    constructor(source: () -> Any?) : this(null, source)

    /** The settings library under the name the launch code reads it by. */
    val store: Any? get() = settings

    /** The settings library as SessionTask reads it. */
    val value: Any? get() = settings

    private val library: RomLibrary2 get() = settings as RomLibrary2

    // ---- settings role ----

    fun databaseStatus(): String? = library.scanRoms().payload

    fun aboutInfo(): String =
        JSONObject()
            .put("version", library.libraryId)
            .put("emulator", library.emulatorVersion)
            .put("db_version", library.database?.schemaVersion ?: JSONObject.NULL)
            .put("supported_version", PackUtils.loadLibrarySchema().version)
            .toString()

    fun pendingEntries(): String = JSONArray(library.listEntries().map { entryJson(it) }).toString()

    fun pendingCount(): Int = library.listEntries().size

    fun acceptPending(pendingId: String): Pair<String, Boolean> {
        val result = library.linkRom(pendingId)
        val json = JSONObject()
            .put("ok", result.accepted)
            .put("name_zh", result.nameZh)
            .put("name_en", result.nameEn)
        return Pair(json.toString(), result.accepted)
    }

    /** Accepts every pending entry that already has a game; the others are skipped. */
    fun acceptAllPending(): Pair<String, Boolean> {
        var accepted = 0
        var skipped = 0
        for (entry in library.listEntries().filter { it.segment == "pending" }) {
            if (entry.assigned && library.linkRom(entry.id).accepted) accepted++ else skipped++
        }
        return Pair("{\"accepted\":$accepted,\"skipped\":$skipped}", accepted > 0)
    }

    /** Stores the user's correction of an entry: game_id, language, kind, base_version_id or unassigned. */
    fun correctPending(pendingId: String, patchJson: String): Pair<String, Boolean> {
        val database = library.database ?: return Pair("{\"ok\":false}", false)
        val romId = RomIds.parseRomId(pendingId) ?: return Pair("{\"ok\":false}", false)
        val patch = try {
            JSONObject(patchJson)
        } catch (e: Exception) {
            return Pair("{\"ok\":false}", false)
        }
        val dao = database.identificationDao
        var correction = dao.findUserCorrection(romId)
            ?: app.library.UserCorrectionRow(romId, null, false, null, null, null, null, false)
        if (patch.has("game_id")) {
            val gameId = patch.optString("game_id").removePrefix("game:").toLongOrNull()
            correction = correction.copy(gameId = gameId, unassigned = gameId == null)
        }
        if (patch.has("unassigned")) correction = correction.copy(unassigned = patch.optBoolean("unassigned"))
        if (patch.has("language")) correction = correction.copy(language = patch.optString("language"))
        if (patch.has("kind")) correction = correction.copy(kind = patch.optString("kind"))
        if (patch.has("base_version_id")) {
            correction = correction.copy(baseVersionId = patch.optString("base_version_id").toLongOrNull())
        }
        dao.upsertUserCorrection(correction.copy(superseded = false))
        return Pair("{\"ok\":true}", true)
    }

    /** Keeps the catalog's new result for a superseded correction: the prompt is dismissed. */
    fun keepCatalogResult(entryId: String): Boolean {
        val romId = RomIds.parseRomId(entryId) ?: return false
        if (library.listEntries().none { it.segment == "updated" && it.id == entryId }) return false
        library.setDismissedIds(LinkedHashSet(library.getDismissedIds() + romId))
        return true
    }

    fun keepAllCatalogResults(): Int {
        val updated = library.listEntries().filter { it.segment == "updated" }.mapNotNull { RomIds.parseRomId(it.id) }
        if (updated.isEmpty()) return 0
        library.setDismissedIds(LinkedHashSet(library.getDismissedIds() + updated))
        return updated.size
    }

    /** Goes back to the user's own correction: it is no longer marked superseded by the update. */
    fun revertCatalogUpdate(entryId: String): Boolean {
        val dao = library.database?.identificationDao ?: return false
        val romId = RomIds.parseRomId(entryId) ?: return false
        val correction = dao.findUserCorrection(romId)?.takeIf { it.superseded } ?: return false
        dao.upsertUserCorrection(correction.copy(superseded = false))
        return true
    }

    fun setEmulatorGlobal(key: String, value: String): Boolean {
        val database = library.database ?: return false
        val stored = CoreOptions.displayNameOf(key) ?: return false
        // Stored as its label, as a game's own setting is; a value the setting doesn't offer, or the
        // one already stored, changes nothing and gives false.
        val label = CoreOptions.findStoredKey(key, value) ?: return false
        if (database.settings.getGlobalSetting(stored) == label) return false
        database.settings.putGlobalSetting(stored, label)
        return true
    }

    fun uiLocale(): String = currentLanguage()?.takeIf { it.isNotEmpty() } ?: "system"

    fun currentLanguage(): String? = library.database?.settings?.getGlobalSetting("")

    private fun entryJson(entry: PendingEntry): JSONObject =
        JSONObject()
            .put("id", entry.id)
            .put("segment", entry.segment)
            .put("filename", entry.filename)
            .put("cartridge_id", entry.cartridgeId)
            .put("assigned", entry.assigned)
            .put("unidentified", entry.unidentified)
            .put("suspected", entry.suspected)
            .put("display_name_zh", entry.displayNameZh)
            .put("display_name_en", entry.displayNameEn)
            .put("language_zh", entry.languageZh)
            .put("language_en", entry.languageEn)
            .put("language_inferred", entry.languageInferred)
            .put("reason", entry.reason)
            .put("header_name_zh", entry.headerNameZh)
            .put("header_name_en", entry.headerNameEn)
            .put("name_name_zh", entry.nameNameZh)
            .put("name_name_en", entry.nameNameEn)
            .put("candidates", JSONArray(entry.candidates.map { game ->
                JSONObject()
                    .put("id", game.id)
                    .put("display_name_zh", game.displayNameZh)
                    .put("display_name_en", game.displayNameEn)
                    .put("series_zh", game.seriesZh)
                    .put("series_en", game.seriesEn)
                    .put("initial", game.initial)
                    .put("aliases", JSONArray(game.aliases))
            }))
            .put("catalog_name_zh", entry.catalogNameZh)
            .put("catalog_name_en", entry.catalogNameEn)
            .put("catalog_version_zh", entry.catalogVersionZh)
            .put("catalog_version_en", entry.catalogVersionEn)
            .put("catalog_language_zh", entry.catalogLanguageZh)
            .put("catalog_language_en", entry.catalogLanguageEn)
            .put("previous_name_zh", entry.previousNameZh)
            .put("previous_name_en", entry.previousNameEn)
            .put("diffs", JSONArray(entry.diffs))

    // ---- backup role: the open library's backup service does the work ----

    /** The backup service of the open library, or null while none is open. */
    fun saveStore(): SaveStore? = (source?.invoke() as LibrarySession?)?.executor

    /** The backup service while a library is open; its gate guards the pending journal write. */
    fun activeStore(): SaveStore? = saveStore()

    fun activeExport() = saveStore()?.activeExport()

    fun applyRestore(idsJson: String, replaceIdsJson: String, preview: String): String =
        saveStore()?.applyRestore(idsJson, replaceIdsJson, preview) ?: MISSING

    fun inspectRestore(idsJson: String, replaceIdsJson: String, previousPreview: String): String =
        saveStore()?.inspectRestore(idsJson, replaceIdsJson, previousPreview) ?: MISSING

    fun cleanUnlocated(unlocatedId: String, removeFiles: Boolean) {
        saveStore()?.cleanUnlocated(unlocatedId, removeFiles)
    }

    /** Deletes one database that a rebuild or restore moved aside (with its sidecar files). */
    fun clearDisplaced(databaseId: String) {
        val dir = libraryDir() ?: return
        listDisplaced(dir).firstOrNull { it.file.name == databaseId }?.let { deleteDatabase(it.file) }
    }

    /** The databases a rebuild or restore moved aside, newest first. */
    fun displacedDatabases(): String {
        val dir = libraryDir() ?: return "[]"
        return JSONArray(listDisplaced(dir).map { displaced ->
            JSONObject()
                .put("id", displaced.file.name)
                .put("stamp", displaced.stamp)
                .put("reason", displaced.reason)
                .put("bytes", displaced.sizeBytes)
        }).toString()
    }

    // The open library's folder: the one its database file lies in.
    private fun libraryDir(): java.io.File? =
        (source?.invoke() as LibrarySession?)?.storage?.database?.path?.let { java.io.File(it).parentFile }

    fun exportPreview(): String = saveStore()?.exportPreview() ?: MISSING

    fun exportSave(cartridgeId: String): String = saveStore()?.exportSave(cartridgeId) ?: MISSING

    fun exportTick(): String = saveStore()?.exportTick() ?: MISSING

    fun startExport(): String = saveStore()?.startExport() ?: MISSING

    fun importPreview(cartridgeId: String, path: String): String = saveStore()?.importPreview(cartridgeId, path) ?: MISSING

    fun restoreSources(): String = saveStore()?.restoreSources() ?: "[]"

    fun savePage(cartridgeId: String): String = saveStore()?.savePage(cartridgeId) ?: MISSING

    fun unlocatedDetail(romId: String): String = saveStore()?.unlocatedDetail(romId) ?: MISSING

    fun unlocatedRoms(): String = saveStore()?.unlocatedRoms() ?: "[]"

    fun usage(): String = saveStore()?.usage() ?: MISSING

    private companion object {
        // The answer while no library is open.
        const val MISSING = "{\"ok\":false,\"code\":\"missing\"}"
    }
}
