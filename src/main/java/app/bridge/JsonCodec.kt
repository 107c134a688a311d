/*
 * Serializes library records to JSON text by string building, and reads one string field back with
 * a regex. String values pass through quoteJson, booleans are written as the literals true and
 * false, and numeric fields are appended unquoted. gameToJson embeds one fileToJson object per
 * ROM. gameToJson and artToJson both let Stamp.appendJson write into the same builder just before
 * the closing brace. packToJson picks its shape from the pack state, and extractJsonString undoes
 * common escapes in the value it matches.
 */
package app.bridge

import app.library.MediaPack
import app.library.MissingPack
import app.library.PackStatus as PackState
import app.library.PreviewArt
import app.library.Ready
import app.library.ShowcaseCartridge
import app.library.ShowcaseRom
import app.library.Stamp
import app.library.UnrecognizedSchema
import app.bridge.AppHelpers.quoteJson

/**
 * Canonical JSON serializers for library records.
 */
internal object JsonCodec {

    /**
     * Keys come out in the fixed order below, and the roms array holds a full fileToJson object
     * for each ROM, not just its id.
     */
    fun gameToJson(s: ShowcaseCartridge, stamp: Stamp): String = buildString {
        append("{\"id\":").append(quoteJson(s.id))
        append(",\"unidentified\":").append(if (s.unidentified) "true" else "false")
        append(",\"platform\":").append(quoteJson(s.platform))
        append(",\"display_name_zh\":").append(quoteJson(s.displayNameZh))
        append(",\"display_name_en\":").append(quoteJson(s.displayNameEn))
        append(",\"original_name\":").append(quoteJson(s.originalName))
        append(",\"nointro_name\":").append(quoteJson(s.nointroName))
        append(",\"filename_stem\":").append(quoteJson(s.filenameStem))
        append(",\"summary_zh\":").append(quoteJson(s.summaryZh))
        append(",\"summary_en\":").append(quoteJson(s.summaryEn))
        append(",\"initial_zh\":").append(quoteJson(s.initialZh))
        append(",\"initial_en\":").append(quoteJson(s.initialEn))
        append(",\"sort_pinyin\":").append(quoteJson(s.sortPinyin))
        append(",\"sort_en\":").append(quoteJson(s.sortEn))
        append(",\"year\":").append(s.year)
        append(",\"influence_status\":").append(quoteJson(s.influenceStatus))
        append(",\"influence_sort_index\":").append(s.influenceSortIndex)
        append(",\"primary_genre\":").append(quoteJson(s.primaryGenre))
        append(",\"genres\":").append(listToJson(s.genres))
        append(",\"series_id\":").append(quoteJson(s.seriesId))
        append(",\"series_name_zh\":").append(quoteJson(s.seriesNameZh))
        append(",\"series_name_en\":").append(quoteJson(s.seriesNameEn))
        append(",\"series_original\":").append(quoteJson(s.seriesOriginal))
        append(",\"series_summary_zh\":").append(quoteJson(s.seriesSummaryZh))
        append(",\"series_summary_en\":").append(quoteJson(s.seriesSummaryEn))
        append(",\"series_pinyin\":").append(quoteJson(s.seriesPinyin))
        append(",\"subseries_zh\":").append(quoteJson(s.subseriesZh))
        append(",\"subseries_en\":").append(quoteJson(s.subseriesEn))
        append(",\"publisher_id\":").append(quoteJson(s.publisherId))
        append(",\"publisher_name_zh\":").append(quoteJson(s.publisherNameZh))
        append(",\"publisher_name_en\":").append(quoteJson(s.publisherNameEn))
        append(",\"publisher_original\":").append(quoteJson(s.publisherOriginal))
        append(",\"publisher_pinyin\":").append(quoteJson(s.publisherPinyin))
        append(",\"aliases\":").append(listToJson(s.aliases))
        append(",\"favorite\":").append(if (s.favorite) "true" else "false")
        append(",\"pending\":").append(if (s.pending) "true" else "false")
        append(",\"unavailable\":").append(if (s.unavailable) "true" else "false")
        append(",\"rom_count\":").append(s.romCount)
        append(",\"last_played\":").append(s.lastPlayed)
        append(",\"roms\":")
        // joinToString adds the brackets even when there are no items, so a game without ROMs
        // gives "roms":[] and two ROMs give [{...},{...}].
        append(s.roms.joinToString(",", "[", "]") { fileToJson(it) })
        // The stamp writes into this builder after the roms array, so anything it adds must begin
        // with its own comma for the object to stay valid JSON.
        stamp.appendJson(this)
        append('}')
    }

    fun fileToJson(r: ShowcaseRom): String = buildString {
        append("{\"id\":").append(quoteJson(r.id))
        append(",\"filename\":").append(quoteJson(r.filename))
        append(",\"kind\":").append(quoteJson(r.kind))
        append(",\"region\":").append(quoteJson(r.region))
        append(",\"video_region\":").append(quoteJson(r.videoRegion))
        append(",\"languages\":").append(listToJson(r.languages))
        append(",\"unavailable\":").append(if (r.unavailable) "true" else "false")
        append(",\"pending\":").append(if (r.pending) "true" else "false")
        append(",\"has_location\":").append(if (r.hasLocation) "true" else "false")
        append(",\"last_played\":").append(r.lastPlayed)
        append(",\"first_seen\":").append(r.firstSeen)
        append(",\"rev\":").append(r.rev)
        append(",\"markers\":").append(listToJson(r.markers))
        append(",\"preferred_region\":").append(quoteJson(r.preferredRegion))
        // The shell value is flattened into three top-level shell_ keys instead of a nested
        // object.
        append(",\"shell_front\":").append(quoteJson(r.shell.front))
        append(",\"shell_back\":").append(quoteJson(r.shell.back))
        append(",\"shell_material\":").append(quoteJson(r.shell.material))
        append(",\"label_path\":").append(quoteJson(r.labelPath))
        append(",\"box_front_path\":").append(quoteJson(r.boxFrontPath))
        append(",\"box_back_path\":").append(quoteJson(r.boxBackPath))
        append(",\"box_spine_path\":").append(quoteJson(r.boxSpinePath))
        append(",\"box_back_zh_path\":").append(quoteJson(r.boxBackZhPath))
        append(",\"box_back_en_path\":").append(quoteJson(r.boxBackEnPath))
        append(",\"box_back_composite_path\":").append(quoteJson(r.boxBackCompositePath))
        append(",\"title_path\":").append(quoteJson(r.titlePath))
        append(",\"screenshot_path\":").append(quoteJson(r.screenshotPath))
        append(",\"logo_path\":").append(quoteJson(r.logoPath))
        append('}')
    }

    /**
     * Uses fileToJson's key names for the art paths but writes no box_back_composite_path. The
     * placeholder comes from the stamp, not from the art.
     */
    fun artToJson(art: PreviewArt, stamp: Stamp): String = buildString {
        append("{\"region\":").append(quoteJson(art.region))
        append(",\"label_path\":").append(quoteJson(art.paths.label))
        append(",\"box_front_path\":").append(quoteJson(art.paths.boxFront))
        append(",\"box_back_path\":").append(quoteJson(art.paths.boxBack))
        // The box_spine_path key is filled from paths.boxSide and title_path from
        // paths.titleScreen, so here the key names differ from the field names.
        append(",\"box_spine_path\":").append(quoteJson(art.paths.boxSide))
        append(",\"box_back_zh_path\":").append(quoteJson(art.paths.boxBackZh))
        append(",\"box_back_en_path\":").append(quoteJson(art.paths.boxBackEn))
        append(",\"title_path\":").append(quoteJson(art.paths.titleScreen))
        append(",\"screenshot_path\":").append(quoteJson(art.paths.screenshot))
        append(",\"logo_path\":").append(quoteJson(art.paths.logo))
        append(",\"placeholder\":").append(quoteJson(stamp.placeholder))
        stamp.appendJson(this)
        append('}')
    }

    /**
     * Each element is quoted and the brackets are always added. An empty list gives [], and a and
     * b give ["a","b"].
     */
    fun listToJson(list: List<String>): String =
        list.joinToString(",", "[", "]") { quoteJson(it) }

    /**
     * Gives an object whose state is absent, unrecognized or ready. MissingPack is matched by
     * equality, and any other PackState subtype reaches the else branch and throws.
     */
    fun packToJson(pack: PackState): String = when (pack) {
        MissingPack -> "{\"state\":\"absent\"}"
        is UnrecognizedSchema -> "{\"state\":\"unrecognized\",\"schema_version\":${pack.schemaVersion}}"
        is Ready -> buildString {
            append("{\"state\":\"ready\",\"data_version\":").append(pack.dataVersion)
            append(",\"set_count\":").append(pack.setCount)
            append(",\"schema_version\":").append(pack.schemaVersion)
            append(",\"catalog_data_version\":").append(pack.catalogDataVersion)
            append(",\"catalog_schema_version\":").append(pack.catalogSchemaVersion)
            append(",\"built_on\":").append(quoteJson(pack.builtOn))
            append(",\"catalog_built_on\":").append(quoteJson(pack.catalogBuiltOn))
            append(",\"kinds\":")
            // The kinds go into a separate builder so the comma logic can track the first entry
            // actually written.
            val kinds = StringBuilder("{")
            var first = true
            // Entries follow assetKinds order, not map order, so the output is stable. Kinds not
            // in assetKinds, missing, or with a count of zero or less are left out. For example,
            // a→3 and b→0 give {"a":3}.
            for (kind in MediaPack.assetKinds) {
                val n = pack.kinds[kind] ?: continue
                if (n <= 0) continue
                if (!first) kinds.append(',')
                first = false
                kinds.append(quoteJson(kind)).append(':').append(n)
            }
            append(kinds.append('}').toString())
            // When bytes is null the key is left out entirely rather than written as null.
            if (pack.bytes != null) append(",\"bytes\":").append(pack.bytes)
            append('}')
        }
        else -> throw NoWhenBranchMatchedException()
    }

    /** "true"/"false" — one text framing for booleans in hand-rolled JSON. */
    fun boolToJson(v: Boolean): String = if (v) "true" else "false"

    /** Extracts a JSON string field, falling back to [fallback] when absent. */
    fun extractJsonString(json: String, key: String, fallback: String): String {
        // Finds the first "key":"value" pair anywhere in the text, nested objects included. The
        // key goes into the pattern as it is, so regex metacharacters in it act as pattern syntax.
        // Numbers, booleans and null values don't match, so they return the fallback.
        val r = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            .find(json) ?: return fallback
        val raw = r.groupValues[1]
        // Minimal unescape of JSON string escapes.
        return buildString {
            var i = 0
            while (i < raw.length) {
                val c = raw[i]
                // Escapes are read in pairs. A lone backslash at the very end has nothing after it
                // and is copied as it is.
                if (c == '\\' && i + 1 < raw.length) {
                    val n = raw[i + 1]
                    // Escapes not listed keep only the character after the backslash, so \/ gives
                    // /.
                    when (n) {
                        'n' -> append('\n'); 'r' -> append('\r'); 't' -> append('\t')
                        '"' -> append('"'); '\\' -> append('\\')
                        'u' -> if (i + 5 < raw.length) {
                            val cp = raw.substring(i + 2, i + 6).toIntOrNull(16)
                            if (cp != null) { append(cp.toChar()); i += 4 } else append(n)
                        } else append(n)
                        else -> append(n)
                    }
                    i += 2
                } else {
                    append(c); i++
                }
            }
        }
    }
}
