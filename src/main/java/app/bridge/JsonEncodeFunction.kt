/*
 * Builds JSON text by hand for media sets, showcase cartridges and showcase halls, choosing the
 * shape from the index given at construction. Each branch writes keys and values in a fixed order
 * with appendJsonField, which takes a value and the key text that comes after it. The captured
 * Stamp adds its own fields through appendJson just before the closing brace. The hall branch
 * reuses a cartridge encoder of this same class for its preview list.
 */
package app.bridge

import app.library.MediaSet
import app.library.ShowcaseCartridge
import app.library.ShowcaseHall
import app.library.Stamp
import app.util.appendJsonField
import com.rallezo.bridge.BridgePlugin

/**
 * A one-argument encoder: caseIndex picks the branch, and host is the Stamp whose fields are
 * appended to cartridge and hall objects.
 */
class JsonEncodeFunction(
    val host: Stamp,
    val caseIndex: Int
) : (Any?) -> String {
    override fun invoke(p1: Any?): String =
        when (caseIndex) {
            // When a shell is present, drops the last character of the art JSON, which is expected
            // to be its closing brace. It then appends the shell front, back and quoted material
            // and closes the object again; without a shell the art JSON is returned unchanged.
            0 -> {
                val hints = p1 as MediaSet
                val executor = BridgePlugin.workerExecutor
                var json = JsonCodec.artToJson(hints.art, host)
                val sc = hints.shell
                if (sc != null) {
                    val builder = StringBuilder()
                    builder.append(json, 0, json.length - 1)
                    builder.append(",\"shell_front\":")
                    appendJsonField(sc.front, ",\"shell_back\":", builder)
                    appendJsonField(sc.back, ",\"shell_material\":", builder)
                    json = builder.append(AppHelpers.quoteJson(sc.material)).append('}').toString()
                }
                json
            }
            1 -> {
                val req = p1 as ShowcaseCartridge
                // A cartridge with no roms is written field by field with an empty "roms" array.
                // Any other cartridge goes through gameToJson.
                if (req.roms.isEmpty()) {
                    val sb = StringBuilder()
                    sb.append("{\"id\":")
                    appendJsonField(req.id, ",\"unidentified\":", sb)
                    sb.append(JsonCodec.boolToJson(req.unidentified))
                    sb.append(",\"platform\":")
                    appendJsonField(req.platform, ",\"display_name_zh\":", sb)
                    appendJsonField(req.displayNameZh, ",\"display_name_en\":", sb)
                    appendJsonField(req.displayNameEn, ",\"original_name\":", sb)
                    appendJsonField(req.originalName, ",\"nointro_name\":", sb)
                    appendJsonField(req.nointroName, ",\"filename_stem\":", sb)
                    appendJsonField(req.filenameStem, ",\"initial_zh\":", sb)
                    appendJsonField(req.initialZh, ",\"initial_en\":", sb)
                    appendJsonField(req.initialEn, ",\"sort_pinyin\":", sb)
                    appendJsonField(req.sortPinyin, ",\"sort_en\":", sb)
                    appendJsonField(req.sortEn, ",\"year\":", sb)
                    sb.append(req.year)
                    sb.append(",\"influence_status\":")
                    appendJsonField(req.influenceStatus, ",\"influence_sort_index\":", sb)
                    sb.append(req.influenceSortIndex)
                    sb.append(",\"primary_genre\":")
                    appendJsonField(req.primaryGenre, ",\"genres\":", sb)
                    sb.append(JsonCodec.listToJson(req.genres))
                    sb.append(",\"aliases\":")
                    sb.append(JsonCodec.listToJson(req.aliases))
                    sb.append(",\"favorite\":")
                    sb.append(JsonCodec.boolToJson(req.favorite))
                    sb.append(",\"pending\":")
                    sb.append(JsonCodec.boolToJson(req.pending))
                    sb.append(",\"unavailable\":")
                    sb.append(JsonCodec.boolToJson(req.unavailable))
                    sb.append(",\"rom_count\":")
                    sb.append(req.romCount)
                    sb.append(",\"last_played\":")
                    sb.append(req.lastPlayed)
                    sb.append(",\"preview_rom\":")
                    // A missing preview rom is written as an empty object {}, not null.
                    sb.append(req.previewRom?.let { JsonCodec.fileToJson(it) } ?: "{}")
                    sb.append(",\"preview_roms\":")
                    // Each preview rom is encoded with fileToJson inside a bracketed, comma-joined
                    // list.
                    sb.append(req.previewRoms.joinToString(",", "[", "]", transform = JsonCodec::fileToJson))
                    host.appendJson(sb)
                    sb.append(",\"roms\":[]}")
                    sb.toString()
                } else JsonCodec.gameToJson(req, host)
            }
            // Always uses gameToJson, even when the cartridge has no roms.
            2 -> JsonCodec.gameToJson(p1 as ShowcaseCartridge, host)
            else -> {
                // Writes the hall's text fields, then its count, year range and influence fields.
                val tmp = p1 as ShowcaseHall
                val sb = StringBuilder()
                sb.append("{\"id\":")
                appendJsonField(tmp.id, ",\"entrance\":", sb)
                appendJsonField(tmp.entrance, ",\"name_zh\":", sb)
                appendJsonField(tmp.nameZh, ",\"name_en\":", sb)
                appendJsonField(tmp.nameEn, ",\"original_name\":", sb)
                appendJsonField(tmp.originalName, ",\"summary_zh\":", sb)
                appendJsonField(tmp.summaryZh, ",\"summary_en\":", sb)
                appendJsonField(tmp.summaryEn, ",\"sort_pinyin\":", sb)
                appendJsonField(tmp.sortPinyin, ",\"count\":", sb)
                sb.append(tmp.count)
                sb.append(",\"year_min\":")
                sb.append(tmp.yearMin)
                sb.append(",\"year_max\":")
                sb.append(tmp.yearMax)
                sb.append(",\"influence_state\":")
                appendJsonField(tmp.influenceState, ",\"influence_rank\":", sb)
                sb.append(tmp.influenceRank)
                sb.append(",\"influence_coverage\":")
                appendJsonField(tmp.influenceCoverage, ",\"influence_first_year\":", sb)
                sb.append(tmp.influenceFirstYear)
                sb.append(",\"preview\":")
                // Encodes each preview cartridge with a branch-1 encoder sharing this host, so
                // rom-less cartridges take the short form.
                sb.append(tmp.preview.joinToString(",", "[", "]", transform = JsonEncodeFunction(host, 1)))
                host.appendJson(sb)
                sb.append('}')
                sb.toString()
            }
        }
}

// A hall's preview cartridges are its cartridges.
private val ShowcaseHall.preview: List<ShowcaseCartridge> get() = cartridges
