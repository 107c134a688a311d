/*
 * Maps the row a Cursor is positioned on to one typed row object per library table, finding each
 * column by name through the str, longAt, longOrNull, blob and bool helpers. The caller moves the
 * cursor to a row first; no reader here moves it. Some readers build the row field by field, while
 * others hand off to PackUtils or to reader objects. The receiver-form extensions at the end only
 * forward to the plain functions, and their JvmName annotations give them JVM names of their own,
 * because a top-level `Cursor.readX()` and `readX(cursor)` in the same file would otherwise
 * compile to the same static signature.
 */
package app.library

import android.database.Cursor

// One reader per library table row; the column names are those the library SQL writes.

fun readRomFile(cursor: Cursor): RomFileRow = PackUtils.readRomFileHash(cursor)

/**
 * The FileLocationRow comes from PackUtils.readRomFile, not from a column list in this file.
 */
fun readLocation(cursor: Cursor): FileLocationRow = PackUtils.readRomFile(cursor)

fun readFolder(cursor: Cursor): RomFolderRow = PackUtils.readRomFolder(cursor)

/**
 * Only last_played_at is read as nullable here; every other column goes through a non-null helper.
 */
fun readExternal(cursor: Cursor): ExternalPlaytimeRow = ExternalPlaytimeRow(
    deviceId = cursor.str("device_id"),
    retroarchFolderUri = cursor.str("retroarch_folder_uri"),
    core = cursor.str("core"),
    sha1 = cursor.blob("sha1"),
    accumulatedMs = cursor.longAt("accumulated_ms"),
    lastPlayedAt = cursor.longOrNull("last_played_at"),
    readAt = cursor.longAt("read_at"),
)

/**
 * getColumnIndexOrThrow throws IllegalArgumentException when the sha1 column is not in the result
 * set, so the query must select it even when its value may be null.
 */
fun readSession(cursor: Cursor): PlaySessionRow = PlaySessionRow(
    sessionId = cursor.str("session_id"),
    // A session without a ROM hash keeps an empty array.
    sha1 = if (cursor.isNull(cursor.getColumnIndexOrThrow("sha1"))) ByteArray(0) else cursor.blob("sha1"),
    size = cursor.longOrNull("size"),
    sourceDevice = cursor.str("source_device"),
    launchKind = cursor.str("launch_kind"),
    retroarchPackage = cursor.strOrNull("retroarch_package"),
    core = cursor.strOrNull("core"),
    startedAt = cursor.longAt("started_at"),
    playDurationMs = cursor.longOrNull("play_duration_ms"),
    settled = cursor.bool("settled"),
    endMethod = cursor.strOrNull("end_method"),
    contentKind = cursor.str("content_kind"),
    contentKey = cursor.strOrNull("content_key"),
    builtinCore = cursor.strOrNull("builtin_core"),
    launchBackend = cursor.strOrNull("launch_backend"),
)

/**
 * game_id, language, kind and the two id columns may be null; unassigned and superseded are read
 * as flags through bool.
 */
fun readCorrection(cursor: Cursor): UserCorrectionRow = UserCorrectionRow(
    romFileId = cursor.longAt("rom_file_id"),
    gameId = cursor.longOrNull("game_id"),
    unassigned = cursor.bool("unassigned"),
    language = cursor.strOrNull("language"),
    kind = cursor.strOrNull("kind"),
    baseVersionId = cursor.longOrNull("base_version_id"),
    acceptedGameId = cursor.longOrNull("accepted_game_id"),
    superseded = cursor.bool("superseded"),
)

/**
 * A null candidate_game_ids is turned into an empty string by orEmpty, so parseLongList always
 * receives a non-null string.
 */
fun readResult(cursor: Cursor): IdentificationResultRow = IdentificationResultRow(
    romFileId = cursor.longAt("rom_file_id"),
    outcome = cursor.str("outcome"),
    versionId = cursor.longOrNull("version_id"),
    gameId = cursor.longOrNull("game_id"),
    matchMethod = cursor.strOrNull("match_method"),
    pending = cursor.bool("pending"),
    pendingReason = cursor.strOrNull("pending_reason"),
    candidateGameIds = parseLongList(cursor.strOrNull("candidate_game_ids").orEmpty()),
    inferredLanguage = cursor.strOrNull("inferred_language"),
    suspectedModified = cursor.bool("suspected_modified"),
    catalogDataVersion = cursor.longAt("catalog_data_version"),
)

/**
 * language_tag is the only nullable column of a seen-filename row.
 */
fun readSeenFilename(cursor: Cursor): SeenFilenameRow = SeenFilenameRow(
    romFileId = cursor.longAt("rom_file_id"),
    fileName = cursor.str("file_name"),
    parsedName = cursor.str("parsed_name"),
    languageTag = cursor.strOrNull("language_tag"),
    lastSeenAt = cursor.longAt("last_seen_at"),
)

/**
 * sort_order is kept as a Long, as it is read, with no narrowing to Int.
 */
fun readCustomCheat(cursor: Cursor): CustomCheatRow = CustomCheatRow(
    cheatId = cursor.str("cheat_id"),
    romFileId = cursor.longAt("rom_file_id"),
    groupName = cursor.str("group_name"),
    description = cursor.str("description"),
    originalText = cursor.str("original_text"),
    sortOrder = cursor.longAt("sort_order"),
    enabled = cursor.bool("enabled"),
    modifiedAt = cursor.longAt("modified_at"),
)

// Reads the catalog columns that the version queries select (game_version joined with game).
fun readVersion(cursor: Cursor): VersionRow = VersionRow(
    versionId = cursor.longAt("version_id"),
    gameId = cursor.longAt("game_id"),
    kind = cursor.str("kind"),
    baseVersionId = cursor.longOrNull("base_version_id"),
    region = cursor.strOrNull("region"),
    rev = cursor.longOrNull("rev")?.toInt(),
    gameCode = cursor.strOrNull("game_code"),
    headerByte = cursor.longOrNull("header_byte")?.toInt(),
    displayName = cursor.str("display_name"),
    originalName = cursor.str("original_name"),
)

fun readCatalogToggle(cursor: Cursor): CatalogCheatToggleRow = ToggleRowReader.reader(cursor)
/**
 * A new HeaderRowReader is built on each call, and its invoke operator reads the current row.
 */
fun readHeaderEvidence(cursor: Cursor): HeaderEvidenceRow = HeaderRowReader()(cursor)
fun readLibraryState(cursor: Cursor): LibraryStateRow = LibraryStateReader.reader(cursor)

// The same readers in receiver form.
@JvmName("readRomFileOf") fun Cursor.readRomFile(): RomFileRow = readRomFile(this)
@JvmName("readLocationOf") fun Cursor.readLocation(): FileLocationRow = readLocation(this)
@JvmName("readFolderOf") fun Cursor.readFolder(): RomFolderRow = readFolder(this)
@JvmName("readExternalOf") fun Cursor.readExternal(): ExternalPlaytimeRow = readExternal(this)
@JvmName("readSessionOf") fun Cursor.readSession(): PlaySessionRow = readSession(this)
@JvmName("readCorrectionOf") fun Cursor.readCorrection(): UserCorrectionRow = readCorrection(this)
/**
 * A second receiver-form name for readCorrection; because its name differs from every plain
 * function here, it needs no JvmName.
 */
fun Cursor.readUserCorrection(): UserCorrectionRow = readCorrection(this)
@JvmName("readResultOf") fun Cursor.readResult(): IdentificationResultRow = readResult(this)
@JvmName("readSeenFilenameOf") fun Cursor.readSeenFilename(): SeenFilenameRow = readSeenFilename(this)
@JvmName("readCustomCheatOf") fun Cursor.readCustomCheat(): CustomCheatRow = readCustomCheat(this)
@JvmName("readCatalogToggleOf") fun Cursor.readCatalogToggle(): CatalogCheatToggleRow = readCatalogToggle(this)
@JvmName("readHeaderEvidenceOf") fun Cursor.readHeaderEvidence(): HeaderEvidenceRow = readHeaderEvidence(this)
@JvmName("readLibraryStateOf") fun Cursor.readLibraryState(): LibraryStateRow = readLibraryState(this)
