/*
 * Maps one input value to a T, with the branch chosen by the kind code. Most kinds read named
 * columns of the current Cursor row through SqliteHelpers into a pair, scalar or data object.
 * Others format a Byte as hex, take a CodeLine's text, sync a FileDescriptor or log a string.
 * Every result is an unchecked cast, so the caller must pair each kind with the matching input and
 * result types.
 */
package app.library

import android.database.Cursor
import android.util.Log
import app.parse.CodeLine
import java.io.FileDescriptor

/**
 * kind is fixed at construction, so every call on one instance takes the same branch; unlisted
 * codes fall to the else branch.
 */
class RowMapper2<T>(val kind: Int) : (Any?) -> T {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(it: Any?): T = when (kind) {
    0 -> {
      // The bare cast smart-casts it to Cursor for the reads below and throws ClassCastException
      // for any other input, including null.
      it as Cursor
      (SqliteHelpers.getLong(it, "rom_file_id") to SqliteHelpers.getLong(it, "filename_game_id")) as T
    }
    // %02x pads to two lowercase hex digits and shows a negative byte as its unsigned value, so 10
    // gives 0a and -1 gives ff; kinds 2, 19 and 27 do the same.
    1 -> String.format("%02x", it as Byte) as T
    2 -> String.format("%02x", it as Byte) as T
    3 -> (it as CodeLine).text as T
    4 -> {
      it as Cursor
      // Null optional columns become empty strings or rev 0, while baseVersionId and baseRegion
      // stay nullable; languages is always an empty list from this mapping.
      VersionDetail(
        versionId = SqliteHelpers.getLong(it, "version_id"),
        gameId = SqliteHelpers.getLong(it, "game_id"),
        kind = SqliteHelpers.getStringOrThrow(it, "kind"),
        region = SqliteHelpers.getNullableString(it, "region").orEmpty(),
        rev = SqliteHelpers.getNullableLong(it, "rev")?.toInt() ?: 0,
        flags = SqliteHelpers.getNullableString(it, "flags").orEmpty(),
        note = SqliteHelpers.getNullableString(it, "note").orEmpty(),
        nointro = SqliteHelpers.getNullableString(it, "nointro_name").orEmpty(),
        baseVersionId = SqliteHelpers.getNullableLong(it, "base_version_id"),
        baseRegion = SqliteHelpers.getNullableString(it, "base_region"),
        languages = listOf(),
      ) as T
    }
    5 -> {
      it as Cursor
      (SqliteHelpers.getLong(it, "version_id") to SqliteHelpers.getStringOrThrow(it, "language")) as T
    }
    6 -> {
      it as Cursor
      // Yields null when the region column is null, so T must be nullable for this kind.
      SqliteHelpers.getNullableString(it, "region") as T
    }
    7 -> {
      it as Cursor
      (SqliteHelpers.getLong(it, "old_id") to SqliteHelpers.getLong(it, "new_id")) as T
    }
    8 -> {
      it as Cursor
      // pending is true only when the column holds exactly 1, so null or any other number gives
      // false; a null candidate_game_ids column is parsed as an empty string.
      RomFileRow2(
        locationId = SqliteHelpers.getLong(it, "location_id"),
        romFileId = SqliteHelpers.getLong(it, "rom_file_id"),
        fileName = SqliteHelpers.getStringOrThrow(it, "file_name"),
        status = SqliteHelpers.getStringOrThrow(it, "status"),
        folderName = SqliteHelpers.getStringOrThrow(it, "folder_name"),
        sha1 = SqliteHelpers.readBlob(it, "sha1"),
        size = SqliteHelpers.getLong(it, "size"),
        outcome = SqliteHelpers.getNullableString(it, "outcome"),
        versionId = SqliteHelpers.getNullableLong(it, "version_id"),
        gameId = SqliteHelpers.getNullableLong(it, "game_id"),
        pending = SqliteHelpers.getNullableLong(it, "pending") == 1L,
        pendingReason = SqliteHelpers.getNullableString(it, "pending_reason"),
        candidateGameIds = SqliteHelpers.parseLongList(
          SqliteHelpers.getNullableString(it, "candidate_game_ids") ?: ""
        ),
        inferredLanguage = SqliteHelpers.getNullableString(it, "inferred_language"),
      ) as T
    }
    9 -> {
      it as Cursor
      val datName = SqliteHelpers.getNullableString(it, "nointro_name").orEmpty()
      val region = SqliteHelpers.getNullableString(it, "region").orEmpty()
      val rev = SqliteHelpers.getNullableLong(it, "rev")?.toInt() ?: 0
      val note = SqliteHelpers.getNullableString(it, "note").orEmpty()
      // A non-blank nointro_name wins; otherwise the non-blank parts are joined with spaces, e.g.
      // region Japan, rev 2 and a blank note give Japan Rev 2, rev 0 is dropped, and all-empty
      // parts give an empty string.
      val key = datName.ifBlank {
        buildList {
          if (region.isNotBlank()) add(region)
          if (rev > 0) add("Rev $rev")
          if (note.isNotBlank()) add(note)
        }.joinToString(" ")
      }
      // id is the version id; label, labelZh and labelEn all take the same derived text.
      DetailVersionChoice(
        id = SqliteHelpers.getLong(it, "version_id").toString(),
        label = key,
        labelZh = key,
        labelEn = key,
      ) as T
    }
    10 -> {
      it as Cursor
      (
        run {
          // The first element of the pair from splitNames becomes zh and the second becomes en.
          val names = RomIds.splitNames(
            SqliteHelpers.getStringOrThrow(it, "display_name"),
            SqliteHelpers.getNullableString(it, "display_name_zh"),
            SqliteHelpers.getNullableString(it, "display_name_en"),
          )
          SearchGame(
            id = SqliteHelpers.getLong(it, "game_id"),
            zh = names.first,
            en = names.second,
            original = SqliteHelpers.getNullableString(it, "original_name").orEmpty(),
            seriesZh = SqliteHelpers.getNullableString(it, "series_zh").orEmpty(),
            seriesEn = SqliteHelpers.getNullableString(it, "series_en").orEmpty(),
            seriesOriginal = SqliteHelpers.getNullableString(it, "series_original").orEmpty(),
          )
        }
      ) as T
    }
    11 -> {
      it as Cursor
      (SqliteHelpers.getLong(it, "game_id") to SqliteHelpers.getStringOrThrow(it, "text")) as T
    }
    12 -> {
      it as Cursor
      (SqliteHelpers.getLong(it, "game_id") to SqliteHelpers.getNullableString(it, "preferred_region").orEmpty()) as T
    }
    13 -> {
      it as Cursor
      // Same name split as kind 10, but raw keeps the unsplit display_name column.
      val names = RomIds.splitNames(
        SqliteHelpers.getStringOrThrow(it, "display_name"),
        SqliteHelpers.getNullableString(it, "display_name_zh"),
        SqliteHelpers.getNullableString(it, "display_name_en"),
      )
      (
        SqliteHelpers.getLong(it, "game_id") to
          PlacedName(
            zh = names.first,
            en = names.second,
            raw = SqliteHelpers.getStringOrThrow(it, "display_name"),
          )
      ) as T
    }
    14 -> {
      // The cast only checks that the input is a String; its value is unused and the result is
      // Unit.
      it as String
      Unit as T
    }
    // FileDescriptor.sync forces buffered data to the device and returns Unit, or throws
    // SyncFailedException.
    15 -> (it as FileDescriptor).sync() as T
    16 -> {
      it as Cursor
      val contentKind = SqliteHelpers.getStringOrThrow(it, "content_kind")
      val contentKey = SqliteHelpers.getStringOrThrow(it, "content_key")
      // Disc-set and multipart content match by contentKey; every other kind matches by the sha1
      // hex, a colon and the size, e.g. the hex then :1048576, and that key becomes owner.
      val matchKey = if (contentKind == "disc_set" || contentKind == "multipart") contentKey
        else "${FileNames.toHex(SqliteHelpers.readBlob(it, "sha1"))}:${SqliteHelpers.getLong(it, "size")}"
      SyncOwnedContent(
        romFileId = SqliteHelpers.getLong(it, "rom_file_id"),
        contentKind = contentKind,
        contentKey = contentKey,
        owner = matchKey,
      ) as T
    }
    17 -> {
      it as Cursor
      SqliteHelpers.getLong(it, "game_id") as T
    }
    18 -> {
      it as Cursor
      SqliteHelpers.getLong(it, "rom_file_id") as T
    }
    19 -> String.format("%02x", it as Byte) as T
    20 -> {
      it as Cursor
      SqliteHelpers.getLong(it, "n") as T
    }
    21 -> {
      it as Cursor
      SqliteHelpers.getLong(it, "rom_file_id") as T
    }
    22 -> {
      it as Cursor
      // Unlike kind 8, available and pending are true for any nonzero value; sha1 is read as text
      // and lowercased.
      ShowcasePreviewMember(
        romId = SqliteHelpers.getLong(it, "rom_file_id"),
        gameId = SqliteHelpers.getNullableLong(it, "game_id"),
        sha1 = SqliteHelpers.getStringOrThrow(it, "sha1").lowercase(),
        available = SqliteHelpers.getLong(it, "available") != 0L,
        pending = SqliteHelpers.getLong(it, "pending") != 0L,
        kind = SqliteHelpers.getNullableString(it, "kind").orEmpty(),
        region = SqliteHelpers.getStringOrThrow(it, "region"),
        firstSeen = SqliteHelpers.getLong(it, "first_seen_at"),
        videoRegion = SqliteHelpers.getNullableString(it, "video_region").orEmpty(),
        filename = SqliteHelpers.getStringOrThrow(it, "filename"),
        rev = SqliteHelpers.getNullableLong(it, "rev")?.toInt() ?: 0,
        markers = PackageHelpers.parseTagList(SqliteHelpers.getNullableString(it, "flags").orEmpty()),
        languages = FileNames.parseLanguageList(SqliteHelpers.getStringOrThrow(it, "languages")),
      ) as T
    }
    23 -> {
      it as Cursor
      SqliteHelpers.getLong(it, "rom_file_id") as T
    }
    24 -> {
      it as Cursor
      SqliteHelpers.getStringOrThrow(it, "name") as T
    }
    25 -> {
      it as Cursor
      (it.getInt(0) == 1) as T
    }
    26 -> {
      it as Cursor
      SqliteHelpers.getLong(it, "filename_game_id") as T
    }
    27 -> String.format("%02x", it as Byte) as T
    // Logs the string at info level under the tag LibraryScan and returns Unit.
    28 -> run { Log.i("LibraryScan", it as String); Unit } as T
    else -> {
      // Every unlisted kind still requires a String input and returns a new plain Any.
      it as String
      Any() as T
    }
  }
}
