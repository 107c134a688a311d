/*
 * Turns DetailRomRow and DetailVersionChoice objects into JSON text, and runs a few file, zip and
 * core checks; the kind given at construction picks which one invoke runs. Each branch casts its
 * two arguments to the types it expects, so a wrong pair fails with ClassCastException before any
 * work is done. The JSON branches write into the caller's StringBuilder and return Unit, while the
 * other branches return the result of their own operation. The same object also works as a
 * splash-screen condition that never holds the splash.
 */
package app.files

import androidx.core.splashscreen.SplashScreen
import app.bridge.AppHelpers
import app.lorbetix.EmuHelpers
import app.library.DetailRomRow
import app.library.DetailVersionChoice
import app.library.SaveFiles
import app.util.appendJsonField
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * kind selects the branch in invoke; any value other than 1 to 6, including 0, opens a zip entry
 * stream.
 */
class FileOpsFunction(@JvmField val kind: Int) : SplashScreen.KeepOnScreenCondition, Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
        1 -> {
            val out = p1 as StringBuilder; val row = p2 as DetailRomRow
            // Fields are chained: each appendJsonField call writes the quoted value of one field
            // and then the key of the next, so the id call emits the id and then ,"filename":.
            // Moving a key string shifts every later value under the wrong name.
            out.append("{\"id\":")
            appendJsonField(row.id, ",\"filename\":", out)
            appendJsonField(row.filename, ",\"kind\":", out)
            appendJsonField(row.kind, ",\"region\":", out)
            appendJsonField(row.region, ",\"video_region\":", out)
            appendJsonField(row.videoRegion, ",\"languages\":", out)
            out.append(EmuHelpers.joinQuoted(row.languages))
            out.append(",\"language_inferred\":")
            out.append(EmuHelpers.boolToString(row.languageInferred))
            out.append(",\"rev\":")
            // Numbers and the joined arrays are appended raw, without quotes; booleans go through
            // boolToString.
            out.append(row.rev)
            out.append(",\"version_note\":")
            appendJsonField(row.versionNote, ",\"markers\":", out)
            out.append(EmuHelpers.joinQuoted(row.markers))
            out.append(",\"pending\":")
            out.append(EmuHelpers.boolToString(row.pending))
            out.append(",\"pending_reason\":")
            appendJsonField(row.pendingReason, ",\"candidates\":[", out)
            row.candidates.forEachIndexed { index, c ->
                if (index > 0) out.append(',')
                out.append("{\"id\":")
                appendJsonField(c.id, ",\"name_zh\":", out)
                appendJsonField(c.nameZh, ",\"name_en\":", out)
                appendJsonField(c.nameEn, ",\"display_name_zh\":", out)
                out.append(AppHelpers.quoteJson(c.displayNameZh))
                out.append('}')
            }
            out.append("],\"unavailable\":")
            out.append(EmuHelpers.boolToString(row.unavailable))
            out.append(",\"location_count\":")
            out.append(row.locationCount)
            out.append(",\"available_count\":")
            out.append(row.availableCount)
            out.append(",\"locations\":[")
            row.locations.forEachIndexed { index, l ->
                if (index > 0) out.append(',')
                out.append("{\"name\":")
                appendJsonField(l.name, ",\"folder\":", out)
                appendJsonField(l.folder, ",\"available\":", out)
                out.append(EmuHelpers.boolToString(l.available))
                out.append('}')
            }
            out.append("],\"override_count\":")
            out.append(row.overrideCount)
            out.append(",\"filename_guessed\":")
            out.append(EmuHelpers.boolToString(row.filenameGuessed))
            out.append(",\"previous_filename_name_zh\":")
            appendJsonField(row.previousFilenameNameZh, ",\"previous_filename_name_en\":", out)
            appendJsonField(row.previousFilenameNameEn, ",\"catalog_updated\":", out)
            out.append(EmuHelpers.boolToString(row.catalogUpdated))
            out.append(",\"catalog_user_name\":")
            appendJsonField(row.catalogUserName, ",\"play_time_ms\":", out)
            out.append(row.playTimeMs)
            out.append(",\"last_played_at\":")
            out.append(row.lastPlayedAt)
            out.append(",\"last_played\":")
            out.append(row.lastPlayed)
            out.append(",\"last_end_method\":")
            appendJsonField(row.lastEndMethod, ",\"is_default\":", out)
            out.append(EmuHelpers.boolToString(row.isDefault))
            out.append(",\"size_bytes\":")
            out.append(row.sizeBytes)
            out.append(",\"folder_name\":")
            appendJsonField(row.folderName, ",\"suspected\":", out)
            out.append(EmuHelpers.boolToString(row.suspected))
            out.append(",\"has_user_changes\":")
            out.append(EmuHelpers.boolToString(row.hasUserChanges))
            out.append(",\"base_version_id\":")
            appendJsonField(row.baseVersionId, ",\"preferred_region\":", out)
            // The last field is quoted directly and the object is closed, because there is no next
            // key to chain.
            out.append(AppHelpers.quoteJson(row.preferredRegion)).append('}')
            Unit
        }
        2 -> {
            val out = p1 as StringBuilder; val row = p2 as DetailVersionChoice
            out.append("{\"id\":")
            appendJsonField(row.id, ",\"label\":", out)
            appendJsonField(row.label, ",\"label_zh\":", out)
            appendJsonField(row.labelZh, ",\"label_en\":", out)
            out.append(AppHelpers.quoteJson(row.labelEn)).append('}')
            Unit
        }
        // True only when core is exactly "mgba" and flags falls in the inclusive range 16777216 to
        // 16777223, which is eight values; 16777224, or a core of "mGBA", gives false.
        3 -> { val core = p1 as String; val flags = p2 as Long; (core == "mgba" && flags <= 16777223L && flags >= 16777216L) }
        // Returns the Boolean from setLastModified, which is false when the timestamp could not be
        // set.
        4 -> { (p1 as File).setLastModified(p2 as Long) }
        // Because of ATOMIC_MOVE, the move throws rather than falling back to copy and delete when
        // the file system cannot rename atomically.
        5 -> { Files.move((p1 as File).toPath(), (p2 as File).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); Unit }
        // Delegates to SaveFiles with a null third argument and discards any result.
        6 -> { SaveFiles.writeFileAtomically(p1 as File, p2 as ByteArray, null); Unit }
        else -> { (p1 as ZipFile).getInputStream(p2 as ZipEntry) }
        }
    }

    /**
     * Always false, so a splash screen given this condition is never kept up beyond its normal
     * dismissal.
     */
    override fun shouldKeepOnScreen(): Boolean = false
}
