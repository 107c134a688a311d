/*
 * Turns one input value into one output, with the branch fixed by the kind passed at construction,
 * so each instance acts as one reusable mapper function. Cursor branches read columns of the
 * cursor's current row through SqliteHelpers and build row objects, pairs or triples. Object
 * branches pull sort keys or fields out of Triple, ListedRom, ShowcasePreviewMember, RomDraft and
 * RomSortRow values, two branches format a Byte as hex, and one ignores its input. Each branch
 * casts its input without checking, so a null or wrongly typed value for the kind makes the cast
 * throw.
 */
package app.library

import android.database.Cursor

/** Cursor row readers and sort-key selectors, picked by [kind]. */
class CursorRowMapper(val kind: Int) : (Any?) -> Any? {

        /**
         * Dispatches on kind with no range check, so any kind outside 0 to 28, including a
         * negative one, lands in the final branch and reads the title of a RomSortRow.
         */
        override fun invoke(value: Any?): Any? {
            return when (kind) {
                // Kind 0 keys on the third Triple element, which must be a Number; a non-zero
                // value is returned as is, so 5 stays 5, while 0 becomes Int.MAX_VALUE,
                // 2147483647.
                0 -> run {
                    val third = (value as Triple<*, *, *>).third
                    // Zero sorts last.
                    if ((third as Number).toInt() == 0) Int.MAX_VALUE else third as Comparable<*>
                }

                // Kind 1 keys on the first Triple element, which must itself be Comparable or the
                // cast throws.
                1 -> (value as Triple<*, *, *>).first as Comparable<*>

                // Kinds 2 and 3 select the sortKey and the name of a ListedRom.
                2 -> (value as ListedRom).sortKey
                3 -> (value as ListedRom).name

                // Kind 4 builds a GameVersionRow from one version row: a null rev becomes 0 and
                // null flags become an empty string, while region and the name and code columns
                // stay nullable. languages is left empty here; kinds 12 and 15 read version_id and
                // language pairs separately.
                4 -> run {
                    val cursor = value as Cursor
                    GameVersionRow(
                        versionId = SqliteHelpers.getLong(cursor, "version_id"),
                        gameId = SqliteHelpers.getLong(cursor, "game_id"),
                        kind = SqliteHelpers.getStringOrThrow(cursor, "kind"),
                        revision = SqliteHelpers.getNullableLong(cursor, "rev")?.toInt() ?: 0,
                        flags = SqliteHelpers.getNullableString(cursor, "flags") ?: "",
                        region = SqliteHelpers.getNullableString(cursor, "region"),
                        nointro = SqliteHelpers.getNullableString(cursor, "nointro_name"),
                        gameCode = SqliteHelpers.getNullableString(cursor, "game_code"),
                        baseRegion = SqliteHelpers.getNullableString(cursor, "base_region"),
                        videoBaseRegion = SqliteHelpers.getNullableString(cursor, "video_base_region"),
                        languages = emptySet(),
                    )
                }

                // Kind 5 returns only the nullable region column of the current row.
                5 -> SqliteHelpers.getNullableString(value as Cursor, "region")

                // Kind 6 builds GameFacts from one game row; optional text columns map null to an
                // empty string, a null release_year becomes 0, and series_id and publisher_id stay
                // nullable.
                6 -> run {
                    val cursor = value as Cursor
                    val seriesSummary = SqliteHelpers.getNullableString(cursor, "series_summary") ?: ""
                    // series_summary fills only one of two language slots: if
                    // TitleSorter.containsHan reports true it becomes the Zh summary and the En
                    // one stays empty; otherwise non-empty text becomes the En summary, and a null
                    // column leaves both empty.
                    val summarySeriesZh = if (TitleSorter.containsHan(seriesSummary)) seriesSummary else ""
                    val summarySeriesEn = if (seriesSummary.isNotEmpty() && summarySeriesZh.isEmpty()) seriesSummary else ""
                    // A null or blank platform column defaults to "gba". Aliases, secondary genres
                    // and region sets are always returned empty.
                    GameFacts(
                        gameId = SqliteHelpers.getLong(cursor, "game_id"),
                        displayName = SqliteHelpers.getStringOrThrow(cursor, "display_name"),
                        displayNameZh = SqliteHelpers.getNullableString(cursor, "display_name_zh") ?: "",
                        displayNameEn = SqliteHelpers.getNullableString(cursor, "display_name_en") ?: "",
                        summaryZh = SqliteHelpers.getNullableString(cursor, "summary_zh") ?: "",
                        summaryEn = SqliteHelpers.getNullableString(cursor, "summary_en") ?: "",
                        originalName = SqliteHelpers.getNullableString(cursor, "original_name") ?: "",
                        year = SqliteHelpers.getNullableLong(cursor, "release_year")?.toInt() ?: 0,
                        preferredRegion = SqliteHelpers.getNullableString(cursor, "preferred_region"),
                        platform = SqliteHelpers.getNullableString(cursor, "platform")?.takeIf { it.isNotBlank() } ?: "gba",
                        seriesId = SqliteHelpers.getNullableLong(cursor, "series_id"),
                        seriesNameZh = SqliteHelpers.getNullableString(cursor, "series_name_zh") ?: "",
                        seriesNameEn = SqliteHelpers.getNullableString(cursor, "series_name_en") ?: "",
                        seriesOriginal = SqliteHelpers.getNullableString(cursor, "series_original") ?: "",
                        seriesPinyin = SqliteHelpers.getNullableString(cursor, "series_pinyin") ?: "",
                        seriesSummaryZh = summarySeriesZh,
                        seriesSummaryEn = summarySeriesEn,
                        subseriesZh = SqliteHelpers.getNullableString(cursor, "subseries_name_zh") ?: "",
                        subseriesEn = SqliteHelpers.getNullableString(cursor, "subseries_name_en") ?: "",
                        primaryGenre = SqliteHelpers.getNullableString(cursor, "primary_genre") ?: "",
                        publisherId = SqliteHelpers.getNullableLong(cursor, "publisher_id"),
                        publisherNameZh = SqliteHelpers.getNullableString(cursor, "publisher_name_zh") ?: "",
                        publisherNameEn = SqliteHelpers.getNullableString(cursor, "publisher_name_en") ?: "",
                        publisherOriginal = SqliteHelpers.getNullableString(cursor, "publisher_original") ?: "",
                        publisherPinyin = SqliteHelpers.getNullableString(cursor, "publisher_pinyin") ?: "",
                        aliases = emptyList(),
                        secondaryGenres = emptyList(),
                        regionSets = emptySet(),
                    )
                }

                // Kinds 7 to 12 each map one row to a Pair keyed by game_id, or by version_id for
                // kind 12, with one text column as the value; kinds 7 and 10 read the same
                // columns, as do 8 and 11.
                7 -> run {
                    val cursor = value as Cursor
                    SqliteHelpers.getLong(cursor, "game_id") to SqliteHelpers.getStringOrThrow(cursor, "text")
                }
                8 -> run {
                    val cursor = value as Cursor
                    SqliteHelpers.getLong(cursor, "game_id") to SqliteHelpers.getStringOrThrow(cursor, "name")
                }
                9 -> run {
                    val cursor = value as Cursor
                    SqliteHelpers.getLong(cursor, "game_id") to SqliteHelpers.getStringOrThrow(cursor, "region")
                }
                10 -> run {
                    val cursor = value as Cursor
                    SqliteHelpers.getLong(cursor, "game_id") to SqliteHelpers.getStringOrThrow(cursor, "text")
                }
                11 -> run {
                    val cursor = value as Cursor
                    SqliteHelpers.getLong(cursor, "game_id") to SqliteHelpers.getStringOrThrow(cursor, "name")
                }
                12 -> run {
                    val cursor = value as Cursor
                    SqliteHelpers.getLong(cursor, "version_id") to SqliteHelpers.getStringOrThrow(cursor, "language")
                }

                // Kind 13 maps one ROM row to a Pair of rom_file_id and FilterRomFacts, with an
                // optional user correction read from other columns of the same row.
                13 -> run {
                    val cursor = value as Cursor
                    val romId = SqliteHelpers.getLong(cursor, "rom_file_id")
                    // A null uc_rom_id means no correction, and then no other correction column is
                    // read; when present, unassigned and superseded are true only for a stored
                    // value of exactly 1.
                    val correction = if (SqliteHelpers.getNullableLong(cursor, "uc_rom_id") == null) {
                        null
                    } else {
                        UserCorrectionRow(
                            romFileId = romId,
                            gameId = SqliteHelpers.getNullableLong(cursor, "uc_game_id"),
                            unassigned = SqliteHelpers.getLong(cursor, "unassigned") == 1L,
                            language = SqliteHelpers.getNullableString(cursor, "uc_language"),
                            kind = SqliteHelpers.getNullableString(cursor, "uc_kind"),
                            baseVersionId = SqliteHelpers.getNullableLong(cursor, "base_version_id"),
                            acceptedGameId = SqliteHelpers.getNullableLong(cursor, "accepted_game_id"),
                            superseded = SqliteHelpers.getLong(cursor, "superseded") == 1L,
                        )
                    }
                    // fileName prefers available_name, falls back to any_name, then to an empty
                    // string; machinePending is true only when pending is 1, so a null pending
                    // counts as false.
                    romId to FilterRomFacts(
                        fileName = SqliteHelpers.getNullableString(cursor, "available_name")
                            ?: SqliteHelpers.getNullableString(cursor, "any_name") ?: "",
                        outcome = SqliteHelpers.getNullableString(cursor, "outcome"),
                        versionId = SqliteHelpers.getNullableLong(cursor, "version_id"),
                        machineGameId = SqliteHelpers.getNullableLong(cursor, "ir_game_id"),
                        machinePending = SqliteHelpers.getNullableLong(cursor, "pending") == 1L,
                        pendingReason = SqliteHelpers.getNullableString(cursor, "pending_reason"),
                        inferredLanguage = SqliteHelpers.getNullableString(cursor, "inferred_language"),
                        versionGameId = SqliteHelpers.getNullableLong(cursor, "version_game_id"),
                        kind = SqliteHelpers.getNullableString(cursor, "version_kind"),
                        nointro = SqliteHelpers.getNullableString(cursor, "nointro_name"),
                        correction = correction,
                    )
                }

                // Kind 14 returns the name column; kind 15 reads the same columns as kind 12.
                14 -> SqliteHelpers.getStringOrThrow(value as Cursor, "name")
                15 -> run {
                    val cursor = value as Cursor
                    SqliteHelpers.getLong(cursor, "version_id") to SqliteHelpers.getStringOrThrow(cursor, "language")
                }

                // Kinds 16 and 17 select firstSeen and romId of a ShowcasePreviewMember; kinds 19
                // and 20 do the same for a RomDraft.
                16 -> (value as ShowcasePreviewMember).firstSeen

                17 -> (value as ShowcasePreviewMember).romId

                18 -> run {
                    val cursor = value as Cursor
                    // Kind 18 reads an old-to-new id row as Triple(entity, old_id, new_id), in
                    // that order.
                    Triple(
                        SqliteHelpers.getStringOrThrow(cursor, "entity"),
                        SqliteHelpers.getLong(cursor, "old_id"),
                        SqliteHelpers.getLong(cursor, "new_id"),
                    )
                }

                19 -> (value as RomDraft).firstSeen

                20 -> (value as RomDraft).romFileId

                // Kind 21 builds a LocatedRom: sha1 comes from the blob column, the header game
                // code from game_code, and pending is true only for a stored 1, so null reads as
                // false.
                21 -> run {
                    val cursor = value as Cursor
                    LocatedRom(
                        romFileId = SqliteHelpers.getLong(cursor, "rom_file_id"),
                        fileName = SqliteHelpers.getStringOrThrow(cursor, "file_name"),
                        status = SqliteHelpers.getStringOrThrow(cursor, "status"),
                        sha1 = SqliteHelpers.readBlob(cursor, "sha1"),
                        firstSeen = SqliteHelpers.getLong(cursor, "first_seen_at"),
                        outcome = SqliteHelpers.getNullableString(cursor, "outcome"),
                        versionId = SqliteHelpers.getNullableLong(cursor, "version_id"),
                        gameId = SqliteHelpers.getNullableLong(cursor, "game_id"),
                        pending = SqliteHelpers.getNullableLong(cursor, "pending") == 1L,
                        inferredLanguage = SqliteHelpers.getNullableString(cursor, "inferred_language"),
                        headerGameCode = SqliteHelpers.getNullableString(cursor, "game_code"),
                    )
                }

                // Kind 22 ignores its input and always returns Unit.
                22 -> Unit

                // Kinds 23 and 24 render a Byte as two lowercase hex digits; the formatter treats
                // a negative byte as unsigned, so 10 gives "0a" and -1 gives "ff".
                23 -> "%02x".format(value as Byte)
                24 -> "%02x".format(value as Byte)

                // Kinds 25 to 28 and the fallback branch read a RomSortRow: the primary, secondary
                // and tertiary key parts, the region, then the title.
                25 -> (value as RomSortRow).key.primary
                26 -> (value as RomSortRow).key.secondary
                27 -> (value as RomSortRow).key.tertiary
                28 -> (value as RomSortRow).region
                else -> (value as RomSortRow).title
            }
        }
    }
