/*
 * Checks that a pack SQLite file has the expected tables and columns. checkSchema reads the file's
 * table names and pack_info's schema version. For each entry of columnsByTable, it then runs a
 * zero-row SELECT of the listed columns, so a missing table or column surfaces as an exception.
 * optionalTables and versionGatedTables decide which entries are skipped when their table is
 * absent.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import java.io.File

object PackDatabase {
  /**
   * These tables are queried only if the file contains them, at any schema version.
   */
  val optionalTables =
    setOf(
      "game_derivation",
      "shell_region",
      "shell_version",
      "influence_pack",
      "influence_game",
      "influence_hall",
      "influence_hall_rep",
    )

  /** pack schema_version 低于 4 时可缺的表：此时按表存在才校验。 */
  val versionGatedTables = setOf("catalog_disc", "catalog_disc_track")

  // 打开 pack，逐表按列试查；缺表或缺列时 rawQuery 抛错。
  fun checkSchema(file: File) {
    // The database is opened read-only; use closes it even when a check throws, and the exception
    // reaches the caller.
    openDatabase(file, SQLiteDatabase.OPEN_READONLY).use { db ->
      val tables =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { cursor ->
          buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
      // An empty pack_info yields 0, which counts as below 4, so the catalog tables are then
      // checked only if present.
      val schemaVersion =
        db.rawQuery("SELECT schema_version FROM pack_info", null).use { cursor ->
          if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
      // Worked cases: at schema 3 without catalog_disc, the table is skipped; at schema 4 without
      // it, the query runs and throws; influence_game absent is skipped at any version. Tables are
      // visited in the linked map's insertion order.
      columnsByTable.forEach { (table, columns) ->
        if ((table !in optionalTables || table in tables) &&
          (schemaVersion >= 4 || table !in versionGatedTables || table in tables)) {
          // LIMIT 0 returns no rows, so moveToFirst only makes the statement run against the named
          // columns.
          db.rawQuery("SELECT $columns FROM $table LIMIT 0", null).use { cursor -> cursor.moveToFirst() }
        }
      }
    }
  }

  // 每张静态表的真实列。
  val columnsByTable =
    linkedMapOf(
      "game" to
        "game_id, display_name, display_name_source, display_name_initial, original_name, series_id, subseries_id, primary_genre_id, publisher_id, release_year, preferred_region, summary, display_name_zh, display_name_en, summary_zh, summary_en",
      "game_derivation" to "game_id, original_game_id",
      "game_version" to "version_id, game_id, kind, base_version_id, region, rev, sha1, size, crc32, game_code, header_byte, nointro_name, flags, note, source",
      "version_language" to "version_id, language",
      "game_code" to "code, game_id",
      "alias" to "normalized_key, game_id, text, source, exact_match, preferred",
      "series" to "series_id, name_zh, name_original, summary, sort_pinyin, name_en, summary_zh, summary_en",
      "subseries" to "subseries_id, series_id, name_zh, name_original, summary, sort_pinyin, name_en, summary_zh, summary_en",
      "genre" to "genre_id, name",
      "game_genre" to "game_id, genre_id",
      "company" to "company_id, name_zh, name_original, sort_pinyin, name_en",
      "game_developer" to "game_id, company_id",
      "region_set" to "game_id, region, box_style, preferred, screenscraper_game_id",
      "shell_region" to "game_id, region, shell_front, shell_back, shell_material",
      "shell_version" to "version_id, shell_front, shell_back, shell_material",
      "external_id" to "game_id, source, external_id",
      "region_code" to "code, nointro_name, screenscraper_code",
      "id_redirect" to "entity, old_id, new_id",
      "non_game" to "sha1, size, name, category",
      "pack_info" to "schema_version, data_version, built_on, normalization_version, source_snapshots",
      // 影响力表（可选，按表存在校验）
      "influence_pack" to "contract_id, contract_version, data_kind, source_curation_sha256, generated_on, summary_json",
      "influence_game" to "game_id, status, sort_index, tier, tier_order, rep_group",
      "influence_hall" to "level, entity_id, name, rank, state, coverage, first_year, game_count, pending_games",
      "influence_hall_rep" to "level, entity_id, position, game_id",
      // 盘表：schema 4 起必有，之前按表存在校验
      "catalog_disc" to "disc_digest, game_id",
      "catalog_disc_track" to "disc_digest, track_index, track_sha1, byte_length, mode",
    )
}
